/*
 * Intent extra keys written by KeepAliveChannel and read by KeepAliveService; JvmName fixes the
 * generated Java class name.
 */
@file:JvmName("KeepAliveServiceKt")

package tech.velvivan.meditation_2c_flutter.plugin

const val NOTIFICATION_TITLE = "notification_title"

const val NOTIFICATION_MESSAGE = "notification_message"

const val TICKER_TEXT = "ticker_text"

const val NOTIFICATION_CHANNEL_ID = "notification_channel_id"

const val NOTIFICATION_CHANNEL_NAME = "notification_channel_name"

const val NOTIFICATION_CHANNEL_DESCRIPTION = "notification_channel_description"

const val NOTIFICATION_ID = "notification_id"
