package com.selrebex.moments.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Generates API Key.
 */
public final class ApiKeyGenerator
{
    /**
     * Gets API key.
     *
     * @param context the context to obtain the package information
     * @return hex string of the API key
     */
    public static String getApiKey(Context context)
    {
        // The key depends on both the package name and the signing certificate, so the same
        // package signed with another certificate gives a different key.
        String packageName = context.getPackageName();
        String signCertHash = getSigningCertHash(packageName, context);
        return computeKey(packageName, signCertHash);
    }

    /**
     * Computes the application key by a formula of key=SHA1(packageName + fingerPrintOfKeyUsedToSign).
     *
     * @param packageName the package name of an application
     * @param signCertHash the SHA1 fingerprint hash of the key used to digitally sign the APK
     * @return hex string of the computed key
     */
    private static String computeKey(String packageName, String signCertHash)
    {
        try
        {
            // build real API key
            String realKey = packageName + signCertHash;

            // The colon-separated upper-case fingerprint is appended to the package name with no
            // separator, so the exact format of toColonHex is part of the key.
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");

            StringBuilder hexString = new StringBuilder();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] digestedBytes = sha1.digest(realKey.getBytes());

            // convert digest into a readable ASCII
            for (byte b : digestedBytes)
            {
                // "%02x" prints each byte as two lower-case digits from its unsigned value, e.g.
                // -1 gives "ff". A 20-byte SHA-1 digest gives 40 characters.
                hexString.append(String.format("%02x", b));
            }

            return hexString.toString();

        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("LDSecurity", "Cannot calculate API key: " + e.getMessage());
            // A key cannot be produced without SHA1, so the failure is rethrown unchecked instead
            // of returning a partial key.
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the SHA1 fingerprint hash from one of the certificate signatures of a package.
     *
     * @param packageName the package being inspected
     * @param context the current application context
     * @return hex string of the certificate signature hash
     */
    private static String getSigningCertHash(String packageName, Context context)
    {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try
        {
            pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Only the first signature is hashed.
        byte[] sig = pi.signatures[0].toByteArray();
        ByteArrayInputStream sigIs = new ByteArrayInputStream(sig);

        CertificateFactory certFactory = null;
        try
        {
            certFactory = CertificateFactory.getInstance("X509");
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }

        X509Certificate x509 = null;
        try
        {
            x509 = (X509Certificate) certFactory.generateCertificate(sigIs);
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }

        MessageDigest md = null;
        byte[] publicKey = null;
        String publicKeyHex = null;
        try
        {
            md = MessageDigest.getInstance("SHA1");
            // The digest covers the whole encoded certificate, not only its public key.
            publicKey = md.digest(x509.getEncoded());
            publicKeyHex = toColonHex(publicKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (CertificateEncodingException e)
        {
            e.printStackTrace();
        }
        return publicKeyHex;
    }

    /**
     * Converts byte array into a string that the octets are separated by ':'.
     *
     * @param bytes the byte array to convert
     * @return a convenient human-readable form
     */
    private static String toColonHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; ++i)
        {
            // toHexString sign-extends negative bytes, e.g. -1 gives "ffffffff". The last two
            // characters are kept, giving "ff". A single digit is padded, e.g. 10 gives "0a" and
            // then "0A".
            String hex = Integer.toHexString(bytes[i]);

            int hexLen = hex.length();
            if (hexLen == 1)
                hex = '0' + hex;

            if (hexLen > 2)
            {
                hex = hex.substring(hexLen - 2, hexLen);
            }

            sb.append(hex.toUpperCase());
            // There is no trailing colon, so 20 bytes give 40 hex digits plus 19 colons, 59
            // characters in all.
            if (i < (bytes.length - 1))
            {
                sb.append(':');
            }
        }
        return sb.toString();
    }
}
