/*
 * Byte-wise XOR transforms that combine each input byte with a key byte, cycling through the key.
 */
package com.zalnovik.test.ui;

public class Encrypt {
	
	/**
	 * Returns null for an empty key, and len must not exceed src.length or passwordLen; bytes past
	 * len stay 0. For example, src 0x10 with key byte 5 gives 0x10 ^ 30 = 0x0E.
	 */
	public static byte[] EncrypKey(byte[] src, int passwordLen, int len, byte[] key)
	{
		final int PASSWORD_LEN = passwordLen;
		int SrcAsc;
		byte []dest;
		int KeyPos = -1;
		
		if(key.length==0)
		{
			return null;
		}
		
		int KeyLen = key.length;
		dest=new byte[PASSWORD_LEN];
		for(int i=0; i<len; i++ )
		{
			SrcAsc = src[i];
			// cycle through the key bytes
			if(KeyPos < (KeyLen-1) )
				KeyPos++;
			else
				KeyPos = 0;
			
			dest[i] = (byte) (SrcAsc ^ (key[KeyPos] + 25));
		}
		
		return dest;
	}
	
	
	public static String decry(byte[] src, int passwordLen, int len, byte[] key)
	{
		  final int PASSWORD_LEN = passwordLen;
		  int SrcAsc;
		  byte[] dest; 
		  int keyPos = -1;

		  int keyLen = key.length;
		  if(keyLen==0)
		  {
			  return null;
		  }
		  dest=new byte[PASSWORD_LEN];
		for( int i=0; i<len; i++)
		  {
		    SrcAsc = src[i];
		    if(keyPos < (keyLen -1) )
		      keyPos++;
		    else  
		      keyPos = 0;
		    // Same key cycle but with the key byte minus 25; the resulting string keeps any zero
		    // bytes after len.
		    dest[i] = (byte) (SrcAsc ^ (key[keyPos] - 25));
		  }
		  String str = new String(dest);
		  return str;
	}
	
}
