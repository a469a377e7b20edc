/*
 * Builds a system KeyChain install intent for one of two bundled certificates. The certificate is
 * read from the asset whose name is the type's numeric id plus ".cer", and the type's display text
 * is used as the certificate name.
 */
package com.mileria.kassa.helper

import android.content.Context
import android.content.Intent
import android.security.KeyChain
import java.io.InputStream

class CertHelper {
    enum class CertType {
        ROOT_CERT {
            override fun toString(): String {
                return "Корневой сертификат АИС ККО"
            }
            // The id selects the asset file, so this type reads "1.cer" and PUTS_CERT reads
            // "3.cer".
            override fun id(): Int { return 1; }
            override fun idStr(): String { return this.name; }
        },
        PUTS_CERT {
            override fun toString(): String {
                return "Подч сертификат АИС ККО"
            }
            override fun id(): Int { return 3; }
            override fun idStr(): String { return this.name; }
        },
        ;

        abstract fun id(): Int
        abstract fun idStr(): String
    }

    /**
     * Nothing is installed until the caller starts the returned intent. A missing asset makes open
     * throw.
     */
    fun installCert(context: Context, type: CertType): Intent {
        val file: InputStream = context.resources?.assets?.open("${type.id()}.cer")!!
        // The array is sized by available() and filled by one read call.
        val certificate = ByteArray(file.available())
        file.read(certificate)
        val installIntent = KeyChain.createInstallIntent()
        installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, certificate)
        installIntent.putExtra(KeyChain.EXTRA_NAME, type.toString())

        return installIntent;
    }
}
