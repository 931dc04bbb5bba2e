package com.velnezo.components.etaxbill.process;

import com.velnezo.components.etaxbill.api.RequestCertToNTS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * DB에 거래처 정보 저장한다.<br>
 * DB 정보 및 추가 정보는 HOME 아래 config/requestCert.cfg 정보를 참조하여 수행한다.<br>
 * DB 저장 전에 config/requestCert.cfg 에 설정되어 있는대로
 * 공인인증서 및 암호로 국세청에 접속해서 거래처 정보를 압축 파일로 가져온다.<br>
 * 이외 정보는 requestCert.cfg 참조
 * 거래처의 인증서는 PUBLIC.CERT.SAVE.PATH에 설정되어 있는 디렉토리에 파일로 저장되고,
 * DB에는 위의 디렉토리 및 파일 이름이 저장된다.<br>
 */
public class SavePartnerCert
{
	public static void main(String args[])
	{
		try
		{
			SavePartnerCert spc = new SavePartnerCert();
			spc.execute();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void execute() throws Exception
	{
		String home = System.getProperty("HOME");
		// Without HOME, the current directory is used. HOME must end with a separator because the
		// config path is appended directly.
		if(home == null) home = "./";
		String configfile = home + "config/requestCert.cfg";
		File f = new File(configfile);
		Properties properties = new Properties();
		InputStream cin = new BufferedInputStream(new FileInputStream(f));
		properties.load(cin);
		cin.close();

		String pkfile = properties.getProperty("PRIVATE_KEYFILE");  //개인키 파일이름
		String certfile = properties.getProperty("CERT_FILE");      //인증서 이름
		String passwd = properties.getProperty("PASSWORD");         //비밀번호
		String bzid = properties.getProperty("BUSINESS_ID");        //사업자번호.
		String bzctrno = properties.getProperty("BUSINESS_CONTROLLNO");  //법인번호
		String ftype = properties.getProperty("FILE_TYPE");         //파일 유형
		String targetname = properties.getProperty("DOWNLOAD_ZIPFILENAME");  //다운로딩 받을 파일 이름
		String certsavedir = properties.getProperty("PUBLIC.CERT.SAVE.PATH");       //거래처 공인인증서 저장할 디렉토리명

		//-------- NTS 으로 접속해서 기업정보를 가져온다.----------
		RequestCertToNTS rct = new RequestCertToNTS();
		rct.loadPK(certfile, pkfile, passwd);
		// The archive opened below is read from the path in DOWNLOAD_ZIPFILENAME.
		rct.requestCert(bzid, bzctrno, ftype, targetname);
		//-------- NTS 으로 접속해서 기업정보를 가져온다.----------

		//--------DB 정보---------
		String dbdriver = properties.getProperty("DB.DRIVER");     
		String dbserver = properties.getProperty("DB.SERVER");     
		String loginid = properties.getProperty("DB.LOGIN_ID");    
		String loginpasswd = properties.getProperty("DB.LOGIN_PASSWD");
		String query = properties.getProperty("SQL.CERT_DELETE");
		//--------DB 정보---------

		Connection con = createConn(dbdriver, dbserver, loginid, loginpasswd);

		//------파일이 저장될 디렉토리가 없다면 생성한다.------
		File sdf = new File(certsavedir);
		if( !sdf.exists() ) sdf.mkdirs();
		//------파일이 저장될 디렉토리가 없다면 생성한다.------

		if(!certsavedir.endsWith("/") && !certsavedir.endsWith("\\"))
		{
			// The separator is appended so that the directory and the file name join into a single
			// path.
			certsavedir += File.separator;
		}

		ZipFile zipFile = null;
		try
		{
			con.setAutoCommit(false);
			Statement sta = con.createStatement();
			// Existing partner rows are cleared before the archive is read, so each run rebuilds
			// the table from this download only. The deletion is committed with the new rows, so a
			// failed run leaves the table as it was.
			sta.executeUpdate(query);  //저장하기 전에 거래처 정보를 일단 삭제한다.
			sta.close();

			query = properties.getProperty("SQL.CERT_INSERT");
			PreparedStatement psta = null;

			zipFile = new ZipFile(targetname);
			String fname = null;
			Enumeration entries = zipFile.entries(); // list of zip entries
			while (entries.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry)entries.nextElement();
				if(entry.isDirectory()) continue;

				// 경로 구분자("/" 또는 "\") 앞의 디렉토리 부분을 제거한다.
				fname = entry.getName();

				// Either separator style may appear, and the later one wins, so "certs/sub/x.der"
				// becomes "x.der".
				int idx = Math.max(fname.lastIndexOf("/"), fname.lastIndexOf("\\"));
				if(idx >= 0)
				{
					fname = fname.substring(idx + 1);
				}

				//------파일명에서 사업자등록번호 및 이메일을 가져온다------
				idx = fname.indexOf("-");
				// Entries without a hyphen are skipped: no file is written and no row is inserted.
				if(idx < 0) continue;
				String regNo = fname.substring(0, idx);
				String email = fname.substring(idx + 1, fname.length() - 4);
				//------파일명에서 사업자등록번호 및 이메일을 가져온다------

				//---------압축파일에서 거래처 파일을 풀어서 디스크에 저장한다.---------
				saveCertFile(certsavedir + fname, zipFile.getInputStream(entry));
				//---------압축파일에서 거래처 파일을 풀어서 디스크에 저장한다.---------
				
				//---------거래처 정보를 DB에 저장.---------
				psta = con.prepareStatement(query);
				// SQL.CERT_INSERT must take three placeholders in this order: registration number,
				// email, file path.
				psta.setString(1, regNo);
				psta.setString(2, email);
				// The stored path is the same string the file was written to.
				psta.setString(3, certsavedir + fname);  //인증서 파일이 있는 위치 및 파일명
				psta.executeUpdate();
				psta.close();
				//---------거래처 정보를 DB에 저장.---------

				System.out.println(fname + " saved");
			}  //end while
			con.commit();
		}
		catch(Exception ee)
		{
			try{con.rollback();}catch(Exception e){}
			throw ee;
		}
		finally
		{
			// Close errors are ignored so that an earlier exception still propagates.
			try{if(zipFile != null) zipFile.close();}catch(Exception e){}
			try{con.close();}catch(Exception e){}
		}
	}

	private void saveCertFile(String savefname, InputStream in) throws Exception
	{
		byte buffer[] = new byte[1024];
		// A return of -1 ends the copy. This method closes both streams, so the caller must not
		// reuse them.
		int len = in.read(buffer);
		FileOutputStream out = new FileOutputStream(savefname);

		while(len >= 0)
		{
			out.write(buffer, 0, len);
			len = in.read(buffer);
		}
		in.close();
		out.close();
	}

	private void testZip(String zfile) throws Exception
	{
		ZipFile zipFile = new ZipFile(zfile);
		String fname = null;
		System.out.println("start");
		Enumeration entries = zipFile.entries(); // list of zip entries
		while (entries.hasMoreElements())
		{
			ZipEntry entry = (ZipEntry) entries.nextElement();
			System.out.println(entry.getName());
			fname = entry.getName();
			if(entry.isDirectory()) continue;

			// 경로 구분자는 "/" 또는 "\"일 수 있으므로 둘 다 확인하여 디렉토리 부분을 제거한다.
			int idx = fname.indexOf("/");
			if(idx < 0)
			{
				idx = fname.indexOf("\\");
				if(idx > 0)
				{
					fname = fname.substring(idx + 1);
				}
			}
			else
			{
				fname = fname.substring(idx + 1);
			}
			idx = fname.indexOf("-");
			String regNo = fname.substring(0, idx);
			String email = fname.substring(idx + 1, fname.length() - 4);

			System.out.println(fname + "," + regNo + "," + email);
		}
		zipFile.close();
	}

	private Connection createConn(String dbDriver, String dbServer, String dbLogin, String dbPassword) throws Exception
	{
		Class.forName(dbDriver);
		return DriverManager.getConnection(dbServer, dbLogin, dbPassword);
	}
}
