package ru.melritec.app

// ====== Модели ======

data class Device(val id: String, val name: String, val online: Boolean, val plcLink: Boolean, val role: String)
