/*
 * Reports a bound headband whenever the global id is non-empty, whatever the other fields hold.
 */
@file:JvmName("FlutterGlobalHeadbandKt")

package tech.velvivan.headband_sdk

internal val hasBoundHeadband: Boolean
    get() = FlutterGlobalHeadband.id.isNotEmpty()
