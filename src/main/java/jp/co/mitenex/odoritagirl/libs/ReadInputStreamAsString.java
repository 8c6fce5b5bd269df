/*
 * Reads a whole input stream as UTF-8 text and returns it as one string, closing the readers it
 * wraps around the stream even when reading fails.
 */
package jp.co.mitenex.odoritagirl.libs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * InputStreamをString形式で読み取る
 */
public class ReadInputStreamAsString {

	public static String read(InputStream in) throws IOException
	{
		String rtn = null;
		StringBuffer sb = new StringBuffer();
		InputStreamReader inReader = null;
		BufferedReader bufferedReader = null;
		try{
			inReader	= new InputStreamReader(in, "UTF-8");
			bufferedReader	= new BufferedReader(inReader);
			String line = null;
			// readLine drops line terminators, so lines are joined with no separator; an empty
			// stream yields an empty string, not null.
			while (null != ( line = bufferedReader.readLine())) {
				sb.append(line);
			}
			rtn = sb.toString();
		}finally{
			try{
				if(bufferedReader != null){bufferedReader.close();}
				if(inReader != null){inReader.close();}
				if(in != in){in.close();}
			}catch(Exception ignored){}
		}
		return rtn;
	}
}
