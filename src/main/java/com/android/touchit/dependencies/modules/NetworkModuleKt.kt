/*
 * Top-level qualifier name shared by the @Named client provider and its consumer.
 */
@file:JvmName("NetworkModuleKt")

package com.android.touchit.dependencies.modules

const val OK_HTTP_BASE = "OK_HTTP_BASE"
