/*
 * Extracts an APK's signing certificates and starts device attestation for enrollment.
 * getPackageSignatures enters getArchiveSignatures, which asks PackageManager first, then reads
 * manifest certificates through JarFile, and finally parses signature block files found by
 * listSignatureFiles and read with the stream helpers. The static initializer sets
 * attestationSupported once at class load, and getAttestationResult reads it to choose between a
 * real attestation request and a placeholder map. The attestation result itself comes back through
 * the supplied callback, not through the returned map.
 */
package com.samsung.android.knox.wkes.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SemSystemProperties;
import android.util.Base64;

import com.samsung.android.knox.tima.attestation.SemEnhancedAttestationPolicy;
import com.samsung.android.knox.tima.attestation.SemEnhancedAttestationPolicyCallback;

import app.fentenex.context.ContextHolder;
import app.enrollment.AttestationCallback;
import app.logging.Logger;
import app.logging.DeviceUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class SecurityUtils {
  
  /**
   * Set only by the static initializer, so its value is fixed from the first use of this class
   * onward.
   */
  public static boolean attestationSupported;
  public static boolean useV3Api;

  /**
   * Always requests signatures, so the getZipSignatures fallback in getArchiveSignatures can run;
   * the same string is used as the file to open and as the root for the entry-name check.
   */
  public static Signature[] getPackageSignatures(Context context, String archiveFilePath) {
    return getArchiveSignatures(context.getPackageManager(), new File(archiveFilePath), archiveFilePath, PackageManager.GET_SIGNATURES);
  }

  /**
   * Each pair of characters becomes one byte, high nibble first, so "0aff" gives {0x0a, (byte)
   * 0xff}; an odd-length string throws StringIndexOutOfBoundsException on its last character.
   */
  public static byte[] hexToBytes(String hex) {
    int len = hex.length();
    byte[] result = new byte[len / 2];
    for (int i = 0; i < len; i+=2) {
      result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
              + Character.digit(hex.charAt(i+1), 16));
    }
    return result;
  }

  public static native void deregisterEngine();

  /**
   * Returns each .SF entry name without its extension, e.g. "META-INF/CERT.SF" gives
   * "META-INF/CERT", which getZipSignatures uses to find the matching block file.
   */
  public static List<String> listSignatureFiles(File packageFile, String packagePath) throws IOException {
    List<String> result = new ArrayList<>(1);

    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(packageFile)));
    try {
      // Entry names are resolved against this directory and their canonical paths must begin with
      // its canonical path; otherwise an IOException ends the whole scan.
      String canonicalPackagePath = new File(packagePath).getCanonicalPath();
      Logger.debug("WKES:SecurityUtils", "Canonical path " + canonicalPackagePath);
      for (ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()) {
        final String entryName = zipEntry.getName();
        Logger.debug("WKES:SecurityUtils", "Zip entry " + entryName);
        File rootDir = new File(packagePath);
        String outputFilePath = new File(rootDir, entryName).getCanonicalPath();
        if (!outputFilePath.startsWith(canonicalPackagePath)) {
          throw new IOException("Directory traversal attack!");
        }
        // The match ignores case, so "cert.sf" is collected as well.
        if (endsWithIgnoreCase(entryName, ".SF")) {
          result.add(entryName.substring(0, entryName.length() - 3));
        }
      }
    } finally {
      zis.close();
    }

    return result;
  }

  /**
   * Compares the last suffix.length() characters without case; a suffix longer than str gives a
   * negative offset, and regionMatches then returns false.
   */
  public static boolean endsWithIgnoreCase(String str, String suffix) {
    return str.regionMatches(true, str.length() - suffix.length(), suffix, 0, suffix.length());
  }

  /**
   * Skips skipBytes bytes, then reads a two-byte big-endian length and exactly that many bytes;
   * for example 0x01 0x02 gives a length of 258.
   */
  public static byte[] readLengthPrefixed(InputStream in, int skipBytes) throws IOException {
    skipFully(in, skipBytes);
    int byte1 = in.read();
    int byte2 = in.read();
    // big-endian 16-bit length
    int length = (byte1 << 8) | byte2;
    byte[] value = new byte[length];
    readFullyOrThrow(in, value, 0 /* offset */, length);
    return value;
  }

  /**
   * Turns a short read into an EOFException, so callers get either the full count or an exception.
   */
  public static void readFullyOrThrow(InputStream in, byte[] buffer, int offset, int byteCount)
          throws IOException {
    int bytesRead = readUpTo(in, buffer, offset, byteCount);
    if (bytesRead != byteCount) {
      throw new EOFException("Length to read: " + byteCount + " actual: " + bytesRead);
    }
  }

  /**
   * Loops because a single InputStream.read may return fewer bytes than asked; it stops early at
   * end of stream and returns the count read, which can be less than byteCount.
   */
  public static int readUpTo(InputStream in, byte[] buffer, int offset, int byteCount)
          throws IOException {
    if (byteCount < 0) {
      throw new IllegalArgumentException("Length must not be negative: " + byteCount);
    }
    int totalReadCount = 0;
    int bufferOffset = offset;
    int remainingCount = byteCount;
    while (remainingCount > 0) {
      int readCount = in.read(buffer, bufferOffset, remainingCount);
      if (readCount == -1) {
        break;
      }
      totalReadCount += readCount;
      bufferOffset += readCount;
      remainingCount -= readCount;
    }
    return totalReadCount;
  }

  public static void skipFully(InputStream in, long byteCount) throws IOException {
    if (byteCount < 0) {
      throw new IllegalArgumentException("Bytes to skip must not be negative: " + byteCount);
    }
    long actualSkipCount = skipBytes(in, byteCount);
    if (actualSkipCount != byteCount) {
      throw new EOFException("Bytes to skip: " + byteCount + " actual: " + actualSkipCount);
    }
  }

  /**
   * Skips by reading into a 2 KB scratch buffer instead of calling InputStream.skip, so the bytes
   * are really consumed; the return value falls short of byteCount only when the stream ends
   * first.
   */
  public static long skipBytes(InputStream in, long byteCount) throws IOException {
    if (byteCount < 0) {
      throw new IllegalArgumentException("Skip count must be non-negative, actual: " + byteCount);
    }
    byte[] buffer = new byte[2048];
    long skipCount = 0;
    long remainingCount = byteCount;
    while (remainingCount > 0) {
      // The cast is safe because the minimum is at most 2048.
      long skipCountLocal = in.read(buffer, 0 /* offset */, (int) Math.min(buffer.length, remainingCount));
      if (skipCountLocal < 0) {
        break;
      }
      skipCount += skipCountLocal;
      remainingCount -= skipCountLocal;
    }
    return skipCount;
  }

  /**
   * Treats the input as hex, hashes the decoded bytes with SHA-256 and returns them as URL-safe
   * Base64.
   */
  public static final String sha256Base64(String info) {
    try {
      byte[] inputdata = hexToBytes(info);
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      messageDigest.update(inputdata);
      // URL_SAFE alone keeps the '=' padding and adds a trailing newline, since NO_PADDING and
      // NO_WRAP are not set.
      info = Base64.encodeToString(messageDigest.digest(), Base64.URL_SAFE);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // If decoding or hashing fails, the original hex string comes back unchanged, so the caller
    // cannot tell a failure from a digest by the return type.
    return info;
  }

  /**
   * An empty string gives false because the pattern needs at least one hex digit.
   */
  public static boolean isHexString(String encData) {
    Pattern p = Pattern.compile("^[0-9A-Fa-f]+$");
    Matcher m = p.matcher(encData);
    return m.find();
  }

  /**
   * Returns the certificates that signed this entry, or null if reading fails or the entry is not
   * signed.
   */
  public static Certificate[] getEntryCertificates(JarFile jarFile, JarEntry je) {
    InputStream is = null;
    try {
      // We must read the stream for the JarEntry to retrieve
      // its certificates.
      is = jarFile.getInputStream(je);
      byte[] readBuffer = new byte[1024];
      // JarFile checks an entry's signature only after its stream has been read to the end; before
      // that, getCertificates returns null.
      while (is.read(readBuffer, 0, readBuffer.length) != -1) {
        // discard the data
      }
      return je.getCertificates();
    } catch (IOException e) {
      Logger.errorWithStack("WKES:SecurityUtils", "Exception reading " + je.getName() + " in "
              + jarFile.getName(), e);
    } catch (RuntimeException  e) {
      Logger.errorWithStack("WKES:SecurityUtils", "Exception reading " + jarFile.getName(), e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
        }
      }
    }
    return null;
  }

  /**
   * The flags argument matters only for the second PackageManager query and for deciding whether
   * the block-file fallback runs; the first query always asks for GET_SIGNATURES.
   */
  public static Signature[] getArchiveSignatures(PackageManager manager, File file, String path, int flags) {
    PackageInfo info = null;
    try {
      // Only above API 25 is the PackageManager result used directly, and only when it holds at
      // least one signature.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
        info = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (info != null && info.signatures != null && info.signatures.length != 0) {
          Logger.debug("WKES:SecurityUtils", "get  signature from pm success");
          return info.signatures;
        }
      }
      // Parses the package without GET_SIGNATURES and fills in signatures from the manifest
      // certificates; an IOException here leaves signatures null so the fallback below can run.
      info = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags & ~PackageManager.GET_SIGNATURES);
      if (info != null) {
        info.signatures = getJarSignatures(file);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // The last fallback reads the signature block files directly, only when signatures were
    // requested and the earlier steps found none.
    if (info != null && info.signatures == null && (flags & PackageManager.GET_SIGNATURES) != 0) {
      Logger.error("WKES:SecurityUtils", "Not lollipop");
      try {
        info.signatures = getZipSignatures(file, path);
      } catch (Exception e) {
        Logger.errorWithCause("WKES:SecurityUtils", "Error retrieving signatures of " + file + ".", e);
      }
    }

    // A null PackageInfo means PackageManager could not parse the archive, and every fallback is
    // skipped.
    if (info == null) {
      Logger.error("WKES:SecurityUtils", "packageInfo is null");
      return null;
    }
    return info.signatures;
  }

  /**
   * Only AndroidManifest.xml is checked, so the result is the set of certificates that signed that
   * entry.
   */
  public static Signature[] getJarSignatures(File packageFile) throws IOException {
    JarFile jarFile = new JarFile(packageFile);
    CloudMDMSecurity.initialize();
    JarEntry entry = jarFile.getJarEntry("AndroidManifest.xml");
    Signature[] signatures = null;
    final Certificate[] certs = entry != null ? getEntryCertificates(jarFile, entry) : null;
    jarFile.close();

    if (certs != null && certs.length > 0) {
      signatures = new Signature[certs.length];
      for (int i = 0; i < certs.length; ++i) {
        try {
          // If one certificate fails to encode, its slot stays null and the other slots are still
          // filled.
          signatures[i] = new Signature(certs[i].getEncoded());
        } catch (CertificateEncodingException e) {
          e.printStackTrace();
        }
      }
    } else {
      Logger.error("WKES:SecurityUtils", "Package has no certificates!");
    }
    return signatures;
  }

  /**
   * Returns an empty array when no .SF file has a matching block file, and null when the archive
   * cannot be read or an entry name fails the directory check.
   */
  public static Signature[] getZipSignatures(File packageFile, String packagePath) {
    Signature[] signatures = null;
    ZipFile packageZip = null;
    try {
      packageZip = new ZipFile(packageFile);
      // The same file is opened twice: once as a stream to check and list entries, and once as a
      // ZipFile for random access by name.
      List<String> list = listSignatureFiles(packageFile, packagePath);
      List<Signature> signatureList = new ArrayList<Signature>();
      for(String name: list) {
        ZipEntry cert = packageZip.getEntry(name + ".RSA");
        ZipEntry key = packageZip.getEntry(name + ".DSA");
        ZipEntry ec = packageZip.getEntry(name + ".EC");

        // bytes to skip before the length-prefixed signature data
        int byteSkipCount = 0;
        InputStream is = null;
        // When several block files share a base name, .RSA is preferred over .DSA and .DSA over
        // .EC; each type uses its own fixed skip before the length-prefixed data.
        if (cert != null) {
          byteSkipCount = 54;
          is = packageZip.getInputStream(cert);
        } else if (key != null) {
          byteSkipCount = 54;
          is = packageZip.getInputStream(key);
        } else if (ec != null) {
          byteSkipCount = 58;
          is = packageZip.getInputStream(ec);
        }
        // A base name with no block file adds nothing, so the result can have fewer signatures
        // than there are .SF files.
        if (is != null) {
          try {
            byte[] signatureRaw = readLengthPrefixed(is, byteSkipCount);
            signatureList.add(new Signature(signatureRaw));
          } finally {
            is.close();
          }
        }
      }
      signatures = new Signature[signatureList.size()];
      signatureList.toArray(signatures);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (packageZip != null) {
        try {
          packageZip.close();
        } catch (Exception e) {
        }
      }
    }
    return signatures;
  }

  /**
   * True only when the ro.config.timaversion property exists, is not empty and passes
   * DeviceUtils.isVersionAtMost against "3.0".
   */
  public static boolean isTimaVersionSupported() {
    String timaVersion = SemSystemProperties.get("ro.config.timaversion", null);
    Logger.debug("WKES:SecurityUtils", "timaVersion on the device: " + timaVersion);
    return timaVersion != null && ! timaVersion.isEmpty() && DeviceUtils.isVersionAtMost("3.0", timaVersion);
  }

  static {
    // The native library is loaded only below API 23; deregisterEngine needs its native code to be
    // linked before it is called.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      System.loadLibrary("OpensslReg");
    }
    // Evaluated once with the application context, so ContextHolder must already hold that context
    // when this class is first used.
    attestationSupported = SemEnhancedAttestationPolicy.isSupported(ContextHolder.getAppContext());
  }

  public static void deregister() {
    deregisterEngine();
  }

  /**
   * Returns a placeholder map when attestation is unsupported; otherwise the result arrives
   * through the AttestationCallback singleton.
   */
  public static HashMap<String, String> getAttestationResult(Context context, String nonce, String requestBase64) {
    if (attestationSupported) {
      return attestWithCallback(context, nonce, requestBase64, AttestationCallback.getInstance());
    } else {
      // The values are the literal text "null", not Java null, so callers can still put them into
      // a request.
      HashMap<String, String> enrollmentAttestationRequest = new HashMap<>();
      enrollmentAttestationRequest.put("blob", "null");
      enrollmentAttestationRequest.put("nonce", "null");
      return enrollmentAttestationRequest;
    }
  }

  /**
   * Returns null once the attest request has been handed off, since the outcome is delivered to
   * cb; it returns a map with blob set to "null" only when the call throws.
   */
  public static HashMap<String, String> attestWithCallback(Context context, String nonce, String requestBase64,
                                                           SemEnhancedAttestationPolicyCallback cb) {
    HashMap<String, String> enrollmentResult = null;
    try {
      SemEnhancedAttestationPolicy.getInstance(context).attest(requestBase64, nonce, cb);
    } catch (Exception e) {
      e.printStackTrace();
      Logger.error("WKES:SecurityUtils", "should not happen cb.onFailure must call");
      enrollmentResult = new HashMap<String, String>();
      enrollmentResult.put("blob", "null");
    }
    return enrollmentResult;
  }
}
