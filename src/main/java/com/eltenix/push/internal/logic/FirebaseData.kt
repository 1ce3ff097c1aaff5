/*
 * Four string values passed to initFirebaseOptions.
 */
package com.eltenix.push.internal.logic

data class FirebaseData(
    val senderId: String,
    val projectId: String,
    val mobilesdkIdApp: String,
    val currentKey: String
)
