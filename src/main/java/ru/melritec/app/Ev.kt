/*
 * Immutable event record that LinkService builds from each incoming WebSocket event message.
 */
package ru.melritec.app

data class Ev(val id: Long, val ts: String, val kind: String, val code: String, val text: String)
