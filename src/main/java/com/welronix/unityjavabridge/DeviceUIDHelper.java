/*
 * Computes an uppercase, colon-separated SHA-1 fingerprint of the signing certificate of the
 * current Unity activity's package, and returns an empty string when none can be produced.
 */
package com.welronix.unityjavabridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceUIDHelper {
    public static String getSigID()
    {
        Context context = UnityPlayer.currentActivity;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA1");

                // A hash is produced only when the package has exactly one signature. With zero or
                // several signatures the loop ends without returning, and the method falls through
                // to the empty string.
                if(info.signatures.length == 1) {
                    md.update(signature.toByteArray());
                    byte[] digest = md.digest();

                    // Each byte takes two hex digits plus a separator, so a 20-byte SHA-1 digest
                    // fills 59 characters of the 60 reserved.
                    StringBuilder idBuilder = new StringBuilder(digest.length * 3);
                    for(int i = 0; i < digest.length; i++) {
                        if (i > 0) {
                            idBuilder.append(':');
                        }
                        // With a Byte argument, %02X pads to two uppercase digits and shows
                        // negative bytes unsigned. So byte 10 becomes "0A" and byte -1 becomes
                        // "FF".
                        idBuilder.append(String.format("%02X", digest[i]));
                    }
                    return idBuilder.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }

        // Both caught exceptions are swallowed, so every failure reaches the caller as this same
        // empty string.
        return "";
    }
}
