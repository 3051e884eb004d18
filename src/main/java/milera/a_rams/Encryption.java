/*
 * Reversibly maps a string over two 63-character alphabets: dec and its permutation enc. Callers
 * construct the object with the text and a direction, call UTIL_EncryptionContent, then read
 * dest_buf. Encrypting first rotates each character within dec by a shift chosen from the text
 * length, then maps it into enc with a second rotation chosen from its position. Decrypting uses
 * 63 minus each shift, working in enc; the rotations add modulo 63, so this undoes encryption.
 */
package milera.a_rams;

public class Encryption{

	String     origin_buf;
	boolean    bEncryption;
	char[]     dest_buf;
	
	static int MAX_ENCRYPTION_CHARS = 63;

	int MODE_NUM = 3;
	int PER_CHAR_NUM = 10;
	int shiftByte;
	/**
	 * Chosen by length % 3. For example, "USER_1" has length 6, giving index 0 and shift 15;
	 * decrypting uses 63 - 15 = 48.
	 */
	int[] shiftBaseBuf = {15,4,48};
	
	char[] temp_buf = null;
	char[] shiftTable = null;
	/**
	 * Per-position shifts, repeating every 10 characters, so positions 0 and 10 both use 7.
	 */
	char[] shiftBaseBuf_perChar = {7,29,3,51,18,40,11,60,25,36};

	
	class encrypted_table_t{
		
		char decryptedChar;
		char encryptedChar;
	
		encrypted_table_t(char dec, char enc){
			
			decryptedChar = dec;
			encryptedChar = enc;
		}
	};
	
	encrypted_table_t[] decryptedTable;

	String dec = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_0123456789";
	String enc = "Nj4Qm7TpAWsDZvGcyJf0Mi3Pl6So9VrCYuFbxIe_Lh2Ok5Rn8UqBXtEawHdzKg1";
	
	Encryption(String _origin_buf, boolean _bEncryption){
		
		origin_buf = _origin_buf;
		bEncryption = _bEncryption;
		
		dest_buf = new char[_origin_buf.length()];
		decryptedTable = new encrypted_table_t[MAX_ENCRYPTION_CHARS];
		
		for(int i=0; i<MAX_ENCRYPTION_CHARS; i++){

			decryptedTable[i] = new encrypted_table_t(dec.charAt(i), enc.charAt(i));
		}
	}

	void UTIL_EncryptionContent(){
	
		/* 실제 Encryption_ShiftTable 구성에 사용 되는 내용 */
		shiftByte = origin_buf.length();
		
		
		/* id, pw buf 일반화 */
		temp_buf = new char[10];
		shiftTable = new char[MAX_ENCRYPTION_CHARS];
		

		// Text longer than 62 characters returns here, leaving dest_buf as zero chars of the
		// input's length.
		if((shiftByte < 0) || (shiftByte > MAX_ENCRYPTION_CHARS-1)){
			return;
		}

		shiftByte = shiftBaseBuf[shiftByte % MODE_NUM];
		shiftByte = (bEncryption) ? shiftByte : MAX_ENCRYPTION_CHARS -shiftByte;
		
		Encryption_GetShiftTable(shiftByte, bEncryption);

		/* origin_buf Encryption or Decryption */
		int k;
		for(k=0; k<origin_buf.length(); k++){
			
			// Stage one rotates each character within a single alphabet and writes the result to
			// temp_buf.
			Encryption_GetDestBuf(temp_buf, origin_buf.toCharArray(),origin_buf.length(), !bEncryption,k);
		}
		
		/* 문자별 쉬프트값이 적용된 개별 encrypted, decrype 진행 */
		for(k=0; k<origin_buf.length(); k++){

			shiftByte = shiftBaseBuf_perChar[k % PER_CHAR_NUM];
			shiftByte = (bEncryption) ? shiftByte : MAX_ENCRYPTION_CHARS -shiftByte;

			// The shift table is rebuilt for every position because each position has its own
			// shift.
			Encryption_GetShiftTable(shiftByte, bEncryption);

			// Stage two maps each temp_buf character across to the other alphabet and writes it
			// into dest_buf.
			Encryption_GetDestBuf(dest_buf, temp_buf, 1, bEncryption, k);
		}
	}

	/**
	 * Finds the character at index in shiftTable. The match position ii then picks the output from
	 * decryptedTable, using the enc side when _bEncryption2 is true and the dec side otherwise.
	 */
	private void Encryption_GetDestBuf(char _dest_buf[], char _temp_buf[], int limit,boolean _bEncryption2,int index){

		/* temp_buf 의 index 1개에 대한 처리임 (한문자) */
		for(int i=0; i<limit; i++){

			int ii;
			for(ii =0; ii<MAX_ENCRYPTION_CHARS; ii++){

				/* shift 1바이트에 대한 encryption or decryption 진행중... */
				if(_temp_buf[index] == shiftTable[ii])
				{
					_dest_buf[index] = (_bEncryption2) ? decryptedTable[ii].encryptedChar : decryptedTable[ii].decryptedChar;
					break;
				}
			}
			if(ii == MAX_ENCRYPTION_CHARS){/* error */

				/* error 처리 */
				_dest_buf[i] = 0x20;
			}

		}
	}

	/**
	 * Builds a rotation in which shiftTable[j] = source[(j + shift) % 63]. With shift 15 it holds
	 * entries 15..62 and then 0..14; the source is dec when encrypting and enc when decrypting.
	 */
	void Encryption_GetShiftTable(int _shiftByte, boolean _bEncryption){
	
		int nShiftCnt =0;
		int i;
		
		for( i = _shiftByte; i<MAX_ENCRYPTION_CHARS; i++){

			shiftTable[nShiftCnt++] = (_bEncryption) ? decryptedTable[i].decryptedChar : decryptedTable[i].encryptedChar;
		}

		for( i = 0; i<_shiftByte; i++){

			shiftTable[nShiftCnt++] = (_bEncryption) ? decryptedTable[i].decryptedChar : decryptedTable[i].encryptedChar;
		}
	}
};
