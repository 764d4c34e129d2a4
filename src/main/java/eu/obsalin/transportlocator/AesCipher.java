/*
 * Encrypts strings with AES in CBC mode under a fixed key and IV built in the constructor, and
 * decrypts hex text back to raw bytes. Because the cipher runs without padding, encrypt first pads
 * the UTF-8 text with spaces to a multiple of 16 bytes, and decrypted bytes still end in those
 * spaces. Cipher text from encrypt must pass through toHex before decode can accept it.
 */
package eu.obsalin.transportlocator;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES/CBC without cipher padding; the plain text is padded with spaces
public final class AesCipher {

	private String vectorKeyStr="91782631929a3f1c"; // init vector
	
	private int    thirdPwdNo;
	private int    secPwdNo;
	
	private String keystr; // 16 char key
	
	private IvParameterSpec ivspec;
	
	private SecretKeySpec   keyspec;
	
	/**
	 * Shared by encrypt and decode, which re-initialise it before each use, so their calls must
	 * not overlap across threads.
	 */
	private Cipher cipher;
	
	public AesCipher(){

		thirdPwdNo=2495;
		secPwdNo  =3039304;
		
		// Zero-padding to 8 and 4 digits plus four characters always yields 16 ASCII characters, a
		// 16-byte AES-128 key.
		keystr=String.format("%08d", secPwdNo)+String.format("%04d", thirdPwdNo)+"eaee";
		ivspec= new IvParameterSpec(vectorKeyStr.getBytes());
		
		keyspec = new SecretKeySpec(keystr.getBytes(),"AES");
		
		try { cipher=Cipher.getInstance("AES/CBC/NoPadding"); } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		
	} // end constructor
	
	public final byte[] encrypt(String clearstr){
	
		try {
			String thisplaintxt;
			
			if(clearstr==null || clearstr.length()==0) throw new Exception("Empty string");
			
			try {
				cipher.init(Cipher.ENCRYPT_MODE,keyspec,ivspec);
				
				thisplaintxt = padToBlock(clearstr);
				
				// A space is one UTF-8 byte, so the padded text fills whole 16-byte blocks, as
				// NoPadding requires.
				return cipher.doFinal(thisplaintxt.getBytes(StandardCharsets.UTF_8)); // encrypt
			} catch (Exception e) {
				throw new Exception("[encrypt] " + e.getMessage());
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}

	}

	public final byte[] decode(String encryptedstring){
		
		try {
			if(encryptedstring==null || encryptedstring.length()==0) throw new Exception("Empty string");
			
			try {
				cipher.init(Cipher.DECRYPT_MODE,keyspec,ivspec);
				
				// Only the message of the inner exception survives; an odd-length hex string loses
				// its last character in hexToBytes.
				return cipher.doFinal(hexToBytes(encryptedstring)); // decrypt
			} catch (Exception e) {
				throw new Exception("[decrypt] " + e.getMessage());
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}

	} // end decrypt
	

	   public static String toHex(byte[] bArray)
	    {
	        String sb = null;

	        if (bArray != null)
	        {
	                        sb="";
	            int iTemp;
	            for (int i = 0; i < bArray.length; i++)
	            {
	                // Values below 0x10 get a leading zero so each byte gives two lowercase
	                // digits, e.g. 10 becomes "0a".
	                iTemp = bArray[i] & 0xFF;
	                if(iTemp < 0x10) sb = sb+ "0" + Integer.toHexString(iTemp);
	                else             sb =sb+           Integer.toHexString(iTemp);
	            }
	        }
	         
	        return sb;
	    }

	/**
	 * Returns null for null or one-character input; "0aff" becomes {10, -1}.
	 */
	private static byte[] hexToBytes(String str){ 
		
		byte[] bytes = null;
		
		if(str!=null && str.length()>=2){ 
		
			final int  len  =str.length()/2; 
			
			bytes=new byte[len]; 
			
			for(int i=0;i<len;i++) bytes[i]=(byte)Integer.parseInt(str.substring(i*2,i*2+2),16);
			
		} // end if something to convert
		
		return(bytes); 
	}

	private static String padToBlock(String clearstr){
		// Always pads out to the next 16 bytes of UTF-8
		int padLength = 16-(clearstr.getBytes(StandardCharsets.UTF_8).length)%16;
		for(int i=0; i<padLength; i++) clearstr+=" ";

		return clearstr;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original Throwable is thrown unchanged, with no
		// throws clause needed.
		throw (T) thrown;
	}
}
