/*
 * Opens app assets and decrypts the ones that begin with a four-byte marker. open reads up to four
 * header bytes through a PushbackInputStream. If they don't match MAGIC, the bytes are pushed back
 * and the plain stream is returned. Otherwise the next 12 bytes are the GCM nonce, and the rest is
 * streamed through an AES/GCM CipherInputStream keyed by deriveKey. isProtected only classifies
 * paths; open never calls it.
 */
package cn.wellaro.zhaozhaopai;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AssetCrypt {

   private static final byte[] MAGIC = new byte[]{(byte)90, (byte)80, (byte)75, (byte)49};
   /**
    * GCM tag length in bits, so the cipher expects the last 16 bytes of the encrypted body to be
    * the authentication tag.
    */
   private static final int TAG_BITS = 128;


   private AssetCrypt() {
   }

   /**
    * Parses the 64-character hex constant two digits at a time into 32 bytes and returns their
    * SHA-256 digest. The digest is 32 bytes, so the key is AES-256.
    */
   private static byte[] deriveKey() throws NoSuchAlgorithmException {
      byte[] seed = new byte[32];

      for(int i = 0; i < 32; ++i) {
         int pos = 2 * i;
         seed[i] = (byte)Integer.parseInt("4796bdcc7043cac83ae13f2ad6be8958f65ce6aa94b725fc3199d9316c05006e".substring(pos, pos + 2), 16);
      }

      return MessageDigest.getInstance("SHA-256").digest(seed);
   }

   /**
    * Null gives false. Example: pack/img/a.png is true, pack/fonts/x.ttf is false, and other/a.png
    * is false.
    */
   static boolean isProtected(String assetPath) {
      return assetPath != null && assetPath.startsWith("pack/") && !assetPath.startsWith("pack/fonts/");
   }

   static InputStream open(AssetManager assets, String assetPath) throws IOException {
      InputStream raw = assets.open(assetPath);
      PushbackInputStream input = new PushbackInputStream(raw, MAGIC.length);
      byte[] header = new byte[MAGIC.length];
      int got;
      int r;
      // Loops because one read may return fewer bytes than asked. It stops early at end of stream,
      // which leaves got below 4 for files shorter than the marker.
      for(got = 0; got < header.length; got += r) {
         r = input.read(header, got, header.length - got);
         if(r < 0) {
            break;
         }
      }

      boolean isMagic = got == MAGIC.length && header[0] == MAGIC[0] && header[1] == MAGIC[1] && header[2] == MAGIC[2] && header[3] == MAGIC[3];
      if(!isMagic) {
         // Not encrypted: hand back the stream with the header bytes restored
         if(got > 0) {
            // Only the bytes actually read are pushed back. The pushback capacity equals
            // MAGIC.length, so all of them fit, and the caller sees the file from its first byte.
            input.unread(header, 0, got);
         }

         return input;
      } else {
         byte[] iv = new byte[12];
         // The nonce follows the marker. A file that ends before 12 nonce bytes throws "short
         // encrypted asset" from here, outside the try below.
         readFully((InputStream)input, iv);

         try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(deriveKey(), "AES"),
                        new GCMParameterSpec(TAG_BITS, iv));
            // The marker bytes are fed in as additional authenticated data, so the tag covers them
            // as well as the body.
            cipher.updateAAD(MAGIC);
            return new CipherInputStream(input, cipher);
         } catch(Exception decryptError) {
            throw new IOException("asset decrypt failed: " + assetPath);
         }
      }
   }

   private static void readFully(InputStream source, byte[] buf) throws IOException {
      int got;
      for(int offset = 0; offset < buf.length; offset += got) {
         got = source.read(buf, offset, buf.length - offset);
         if(got < 0) {
            throw new IOException("short encrypted asset");
         }
      }
   }
}
