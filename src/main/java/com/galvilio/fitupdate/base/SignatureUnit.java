/*
 * Checks whether the running app's first signing certificate hashes to one expected value.
 * isAppCorrectSignature asks getAppSha1 for the SHA-1 digest of that certificate as uppercase hex
 * and compares it with a stored constant. A null or empty digest counts as a mismatch.
 */
package com.galvilio.fitupdate.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class SignatureUnit {
    /**
     * Compared with exact, case-sensitive equality, so it must be 40 uppercase hex characters with
     * no separators.
     */
    private static final String SHA1_1_LOCAL = "7039E03B97B295CCD37B34406E80FB84BCC0E383";


    public static boolean isAppCorrectSignature(Context context ) {
        String sha1 = getAppSha1(context);
        // getAppSha1 returns null when the package lookup or the digest algorithm fails, so that
        // case is reported as false.
        if (TextUtils.isEmpty(sha1)) {
            return false;
        }

        if (sha1.equals(SHA1_1_LOCAL)) {
            return true;
        }

        return false;
    }


    private static String getAppSha1(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkName = context.getPackageName();
        String sha1 = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkName, PackageManager.GET_SIGNATURES);
            byte[] cert = packageInfo.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < publicKey.length; i++) {
                // Masking with 0xFF turns a signed byte such as -1 into 255, which gives "FF". A
                // byte 0x0A gives "a", which becomes "A" and is padded to "0A", so every byte
                // yields two characters.
                String appendString = Integer.toHexString(0xFF & publicKey[i])
                        .toUpperCase(Locale.US);
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
            }
            sha1 = hexString.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha1;
    }
}
