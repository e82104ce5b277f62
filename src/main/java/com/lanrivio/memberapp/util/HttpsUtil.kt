/*
 * Declares a singleton object that has no members.
 */
package com.lanrivio.memberapp.util

object HttpsUtil
