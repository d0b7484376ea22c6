package com.dramerel.app

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** AES-encrypts [plainText] under a key made from [secretKey]; returns it in Base64. */
fun encryptAES(plainText: String, secretKey: String): String {
    val key = MessageDigest.getInstance("SHA-256").digest(secretKey.toByteArray()).copyOf(16)
    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
    return Base64.encodeToString(cipher.doFinal(plainText.toByteArray()), Base64.NO_WRAP)
}
