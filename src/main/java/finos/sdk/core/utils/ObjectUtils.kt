package finos.sdk.core.utils

fun isNull(value: Any?): Boolean = value == null

fun isNotNull(value: Any?): Boolean = value != null

@JvmName("isNullExt")
fun Any?.isNull(): Boolean = this == null

@JvmName("isNotNullExt")
fun Any?.isNotNull(): Boolean = this != null
