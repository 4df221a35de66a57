/*
 * Holds game options as static fields and persists them to an external text file, one value per
 * line. save writes twelve fields in a fixed order and load reads them back in that same order, so
 * adding or reordering a field means changing both methods together. Other classes read and change
 * the fields directly and call save to keep them.
 */
package com.pelvolix.snow.common;

import com.badlogic.gdx.Gdx;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Settings {
	public static final String file = "gallery.xml";
    public static boolean first = true;//判断第一次打开游戏
	public static boolean soundEnabled = true;//控制声音开关
	public static int highscores = 0;//当前积分
	public static int gamebg=1;//游戏背景
	public static int touchNum=1;
	public static boolean welcomeFlag=true;//welcom界面出现标示，true时出现
	public static int ye=3;//游戏开始默认时的键数
	public static int gr=1;
	public static int bl=4;
	public static int bk=1;
	public static int or=2;
	public static int pp=1;
	/**
	 * Reads line by line. If the file is missing or a line fails to parse, the exception is
	 * swallowed and that field and all later ones keep their current values; for example, a bad
	 * third line leaves highscores through pp unchanged while first and soundEnabled are already
	 * updated.
	 */
	public static void load(){
		BufferedReader in = null;
		try{
			//文件读取流
			in  = new BufferedReader(new InputStreamReader(Gdx.files.external(file).read()));
			//将字符串转为boolean型        每行读取
			first = Boolean.parseBoolean(in.readLine());
			soundEnabled = Boolean.parseBoolean(in.readLine());//获取声音
			highscores = Integer.parseInt(in.readLine());//获取积分
			gamebg = Integer.parseInt(in.readLine());//获取背景
			touchNum = Integer.parseInt(in.readLine());
			welcomeFlag = Boolean.parseBoolean(in.readLine());
			ye = Integer.parseInt(in.readLine());
			gr = Integer.parseInt(in.readLine());
			bl = Integer.parseInt(in.readLine());
			bk = Integer.parseInt(in.readLine());
			or = Integer.parseInt(in.readLine());
			pp = Integer.parseInt(in.readLine());
		}catch(Throwable t){
		}finally{
			// The reader is closed even after a failure, and a close error is ignored.
			try{
				if(in != null)in.close();
			}catch( IOException e ) {
			
			}
		}
	}
	
	public static void save(){
		BufferedWriter out = null;
		try{
		    out = new BufferedWriter(new OutputStreamWriter(Gdx.files.external(file).write(false)));
		    //false表示覆盖而不追加
		    //将boolean转为string
		    out.write(Boolean.toString(first));
		    out.write("\n");//换行
		    out.write(Boolean.toString(soundEnabled));
		    out.write("\n");
		    out.write(Integer.toString(highscores));
		    out.write("\n");
		    out.write(Integer.toString(gamebg));
		    out.write("\n");
		    out.write(Integer.toString(touchNum));
		    out.write("\n");
		    out.write(Boolean.toString(welcomeFlag));
		    out.write("\n");
		    out.write(Integer.toString(ye));
		    out.write("\n");
		    out.write(Integer.toString(gr));
		    out.write("\n");
		    out.write(Integer.toString(bl));
		    out.write("\n");
		    out.write(Integer.toString(bk));
		    out.write("\n");
		    out.write(Integer.toString(or));
		    out.write("\n");
		    out.write(Integer.toString(pp));
		    out.write("\n");
		}catch(Throwable t){
		}finally{
			try{
				// Closing the BufferedWriter flushes it, so the buffered lines only reach the file
				// here.
				if(out != null)out.close();
			}catch( IOException e ) {
			
			}
		}
	}
	/**
	 * Replaces highscores with the argument instead of adding to it.
	 */
	public static void addScore( int inc ) {
		highscores = inc ;
	}
	/**
	 * Likewise overwrites touchNum with the argument.
	 */
	public static void addTouchNum( int inc ) {
		touchNum = inc ;
	}
}
