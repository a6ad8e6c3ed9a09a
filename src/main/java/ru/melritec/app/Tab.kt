package ru.melritec.app

/**
 * entries keeps the declaration order, and title is the label shown.
 */
enum class Tab(val title: String) { LIVE("Котёл"), RECIPE("Рецепт"), JOURNAL("Журнал"), EVENTS("События"), SETUP("Настройки") }
