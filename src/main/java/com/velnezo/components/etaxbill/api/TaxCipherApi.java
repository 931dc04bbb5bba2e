package com.velnezo.components.etaxbill.api;

import com.b2bis.security.crypto.CMSCryptoHelper;
import com.b2bis.security.pkcs.KeyLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;

public class TaxCipherApi {

	/**
	 * 테스트용 진입점: 암호화 후 복호화한 결과가 평문과 같은지 확인한다.
	 * @param srcFile 평문파일
	 * @param certFile 상대기관 공개키
	 * @param priKey 자사기관 개인키 파일
	 * @param passwd 키 암호
	 */
	public void doTest(String srcFile, String certFile, String priKey, String passwd) throws Exception {

		byte[] src = readFile(srcFile);
		byte[] dec = deCipher(doCipher(src, certFile), priKey, passwd);
		if(!Arrays.equals(dec, src)) {
			throw new Exception(srcFile+" decrypted content differs");
		}
	}
	
	/**
	 * 평문파일을 입력받아 암호화한다.
	 * @param srcFile 평문파일명
	 * @param encFile 암호화된 파일명
	 * @param certFile 암호화에 사용될 인증서 파일명
	 */
	public void doCipher(String srcFile, String encFile, String certFile) throws Exception {

		try {

	        byte[] enc = doCipher(srcFile, certFile);
	        saveFile(enc, encFile);
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * 평문파일을 입력받아 암호화한다.
	 * @param srcFile 평문파일명
	 * @param certFile 암호화에 사용될 인증서 파일명
	 * @return byte[] 암호화된 컨텐츠
	 */
	public byte[] doCipher(String srcFile, String certFile) throws Exception {

		byte[] bytes = readFile(srcFile);
		return doCipher(bytes.clone(), certFile);
			
	}
	
	/**
	 * 평문 컨텐츠를 입력받아 암호화한다.
	 * @param srcContent 평문 컨텐츠
	 * @param certFile 암호화에 사용될 인증서 파일명
	 * @return byte[] 암호화된 컨텐츠
	 */
	public byte[] doCipher(byte[] srcContent, String certFile) throws Exception {

		byte[] enc = null;

		try {

			CMSCryptoHelper helper = new CMSCryptoHelper();
			KeyLoader kl = new KeyLoader();

			enc = helper.doCipher(srcContent, kl.getCertFromDer(certFile), CMSEnvelopedDataGenerator.SEED_CBC);
			
		}
		catch(Exception ex) {

			ex.printStackTrace();
			throw ex;

		}

		return enc;
	}

	/**
	 * 암호화된 파일을 복호화한다.
	 * @param encfile 암호화된 파일명
	 * @param pkfile 파일키를 포함하고 있는 개인키 파일로 각 가입자별 사용하고 있는 개인키를 사용
	 * @param passwd 개인키 비밀번호
	 * @param destfile 복호화된 파일명
	 */
	public void deCipher(String encfile, String destfile, String pkfile, String passwd) throws Exception {

		byte[] dec = deCipher(encfile, pkfile, passwd);
		saveFile(dec, destfile);

	}
	
	/**
	 * 암호화된 파일을 복호화한다.
	 * @param encfile 암호화된 파일명
	 * @param pkfile 파일키를 포함하고 있는 개인키 파일로 각 가입자별 사용하고 있는 개인키를 사용
	 * @param passwd 개인키 비밀번호
	 * @return byte[] 복호화된 파일컨텐츠
	 */
	public byte[] deCipher(String encfile, String pkfile, String passwd) throws Exception {

		// 파일 읽기
		byte[] bytes = readFile(encfile);
		return deCipher(bytes,pkfile, passwd);
	}
	
	/**
	 * 암호화된 파일을 복호화한다.
	 * @param data 암호화된 컨텐츠
	 * @param pkfile 파일키를 포함하고 있는 개인키 파일로 각 가입자별 사용하고 있는 개인키를 사용
	 * @param passwd 개인키 비밀번호
	 * @return byte[] 복호화 된 컨텐츠
	 */
	public byte[] deCipher(byte[] data, String pkfile, String passwd) throws Exception {

		CMSCryptoHelper helper = new CMSCryptoHelper();
		KeyLoader kl = new KeyLoader();
		return helper.deCipher(data, kl.getPrivateKeyFromPKCS8(pkfile, passwd));
	}
	
	/**
     * 파일 내용을 읽는다.
     */
    private byte[] readFile(String srcFile) throws Exception {

    	FileInputStream fis = null;
        File fin = new File(srcFile);
        long fLen = fin.length();

        fis = new FileInputStream(fin);

        // 파일 내용 읽기
        byte[] fcont = new byte[(int)fLen];

        fLen = fis.read(fcont, 0, (int)fLen);
        fis.close();
        return fcont;

    }

	/**
     * 파일을 저장한다.
     */
    private void saveFile(byte[] data, String fname) throws Exception {

        BufferedOutputStream writer = null;
        File fp = null;
        try {
             fp = new File(fname);

             if( fp.exists() )
                  fp.delete();

             writer = new BufferedOutputStream(new FileOutputStream(fname));
             writer.write(data);
             writer.flush();
             writer.close();
             writer = null;
           }
           catch(Exception e) {
            if( writer != null )
              try { writer.close(); } catch( Exception g ) {}
            throw new Exception(fname+" write fail");
           }

    }

	/**
	 * 테스트
	 * @param args
	 */
	public static void main(String[] args) {

		try {
			
			TaxCipherApi td = new TaxCipherApi();

			if(args[0].equals("ENC")){
				td.doCipher(args[1], args[2], args[3]);
			}else if(args[0].equals("DEC")){
				td.deCipher(args[1], args[2], args[3], args[4]);
			}
		
        }catch(Exception ex){
            ex.printStackTrace();
        }
	}
}
