/*
 * Decrypts a password-based encrypted account file in app-private storage and turns its records
 * into a JSON array string. fileReadAccountRecordList first calls pwdSecretDecrypt, which writes
 * the plaintext to accountTemp.txt in the same directory. It then reads that file back through a
 * RandomAccessFile and deletes it. Both methods rely on that shared temp file name, so decryption
 * must finish before reading starts.
 */
package org.cocos2dx.lua.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class AccountFileService {
    public static String passwordkey="PASSWORD_KEY_PLACEHOLDER";
    public static String filename="accout.txt";
    Context context;
    public AccountFileService(Context context){
        this.context = context;
    }

    /**
     * A null value becomes an empty string. Backslashes are escaped before quotes so that the
     * backslash added for a quote is not doubled: value a"b gives "account":"a\"b". Only these two
     * characters are escaped, and the key is used as given.
     */
    public static String jsonString(String key, String value){
        if(value == null){
            return "\""+key+"\":\""+""+"\"";
        }

        return "\""+key+"\":\""+value.replace("\\", "\\\\").replace("\"", "\\\"")+"\"";
    }

    /**
     * Returns "" when the file is missing, when decryption fails, when the stored count is zero or
     * negative, or when reading throws, because the exception is swallowed and result is assigned
     * only after the loop completes.
     */
    public String fileReadAccountRecordList() throws IOException {
        StringBuilder jsonString = new StringBuilder();
        String result = "";
        File encryfile = new File(this.context.getFilesDir(), filename);
        if(!encryfile.exists()){
            Log.i("AccountFileService",filename+" file not exist");
            return "";
        }
        Log.i("AccountFileService",filename+" start decrypt");

        File tmpfile = new File(this.context.getFilesDir(), "accountTemp.txt");
        // Mode "rw" creates the temp file if it is absent; pwdSecretDecrypt then truncates it and
        // writes the plaintext into it.
        RandomAccessFile raf = new RandomAccessFile(tmpfile, "rw");
        try {
            if(pwdSecretDecrypt(new FileInputStream(encryfile), passwordkey)){
                raf.seek(0);
                // The plaintext layout is a 4-byte big-endian count, then, for each record, one
                // byte followed by two length-prefixed modified-UTF-8 strings. With a count of 2
                // this yields [{"account":..,"password":..},{"account":..,"password":..}].
                int size = raf.readInt();
                Log.i("AccountFileService","fileReadAccountRecordList 记录总数size = "+size);
                if(size>0) {
                    jsonString.append("[");
                    for (int i = 0; i < size; i++) {
                        raf.readByte();// 跳过每条记录开头的一个字节
                        jsonString.append("{");
                        jsonString.append(jsonString("account", raf.readUTF()));
                        jsonString.append(",");
                        jsonString.append(jsonString("password",raf.readUTF()));
                        jsonString.append("}");
                        if (i != size - 1) {
                            jsonString.append(",");
                        }
                    }
                    result = jsonString.append("]").toString();
                }
                // Reached only after a complete read; if decryption fails or reading throws,
                // accountTemp.txt stays on disk.
                if(tmpfile.exists()){
                    Log.i("AccountFileService","delete accountTemp.txt");
                    tmpfile.delete();
                }
            }
        }catch (Exception e){

        }finally {
            raf.close();
        }


        return result;
    }



    /**
     * Derives a PBEWithMD5AndDES key from keyStr with a fixed salt and 1000 iterations and streams
     * the decrypted bytes into accountTemp.txt. Returns false for a null stream or any exception,
     * including a wrong key surfacing as a cipher error.
     */
    public  boolean pwdSecretDecrypt(FileInputStream inputStream, String keyStr)
    {
        if (inputStream == null)
        {
            Log.i("pwdSecretDecrypt", "input file can't be empty");
            return false;
        }
        FileOutputStream outputStream;
        try
        {
            Log.i("pwdSecretDecrypt", "start decrypt");
            PBEKeySpec pbeKeySpec = new PBEKeySpec(keyStr.toCharArray());
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey secretKey = keyFac.generateSecret(pbeKeySpec);
            // getBytes uses the platform default charset, so the salt must match whatever produced
            // the encrypted file.
            byte[] salt = "12345678".getBytes();
            int count = 1000;
            PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, count);
            Cipher cipherDecrypt = Cipher.getInstance("PBEWithMD5AndDES");
            cipherDecrypt.init(Cipher.DECRYPT_MODE, secretKey, pbeSpec);

            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipherDecrypt);
            outputStream = new FileOutputStream(new File(this.context.getFilesDir(), "accountTemp.txt"));
            int nLen = 0;
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until the cipher stream reports end of input.
            while ((nLen = cipherInputStream.read(buffer)) > 0)
            {
                outputStream.write(buffer, 0, nLen);
            }
            outputStream.close();
            cipherInputStream.close();
            inputStream.close();
            Log.i("pwdSecretDecrypt", "decrypt OK");
        }
        catch (Exception ex)
        {
            Log.i("pwdSecretDecrypt", "decrypt Error");
            ex.printStackTrace();
            return false;
        }

        return true;
    }


}
