/*
 * A snowflake that bounces around the screen. The constructor derives the colour name, a width of
 * 14 and per-type scale values from the type code. update moves it 60 units per second along each
 * axis times its direction flags. When the snowflake leaves the 10 to 790 by 10 to 470 area,
 * update reverses that flag and clamps the position.
 */
package com.pelvolix.snow.screen;

import com.badlogic.gdx.Gdx;
import com.pelvolix.snow.common.GameObject;

import java.util.Random;

public class Snowflake extends GameObject {
	/**
	 * TYPE_TOUCH uses the yellow colour name with the same scale values as TYPE_WHITE.
	 */
	public static final int TYPE_WHITE = 0;
	public static final int TYPE_YELLOW = 1;
	public static final int TYPE_GREEN =2;
	public static final int TYPE_BLUE = 3;
	public static final int TYPE_BLACK = 4;
	public static final int TYPE_ORANGE = 5;
	public static final int TYPE_PURPLE = 6;
	public static final int TYPE_TOUCH = 9;
	
	public static final int STATE_NORMAL = 0;
	public static final int STATE_HIT = 1;
	public static final int STATE_REMOVE = 2;

	public static final float SNOW_WIDTH = 60;
	public static final float SNOW_VELOCITY = 1;

	public boolean sound=true;

    public float scale;

	public int addScoreFlag;
	public float scaleXY=0.18f;
	public float scaleYX=0.6f;
	public float scoreAlp=0.1f;
	public float scoreY=15;
	public int scoreFlag=1;
	public int realtime=0;
	int moveflagx=1;
	int moveflagy=1;
	public float starScale=1.0f;
	public boolean starflag=false;
	
	int type;
	public String Fcolor;
	public Random randxy;
	public  float beginRate;


	int angle;

	int state;
	float stateTime;

	/**
	 * @param type 雪花类型，决定颜色和缩放
	 * @param x
	 * @param y
	 * @param angle
	 */
	public Snowflake(int type,float x, float y, float width, int angle,int moveflagX,int moveflagY) {
		super(x, y,width);
		this.type = type;
		//按类型设置颜色和缩放
		switch(type){
			case TYPE_WHITE :
				Fcolor="white";
				this.width=14;
				beginRate=0.08f;
				scaleXY=0.08f;
				scaleYX=0.2f;
				break;
			case TYPE_YELLOW :
				Fcolor="yellow";				
				this.width=14;
				beginRate=0.08f;
				scaleXY=0.08f;
				scaleYX=1.2f;
				break;
			case TYPE_GREEN :
				Fcolor="green";				
				this.width=14;
				beginRate=0.08f;
				scaleXY=0.08f;
				scaleYX=1.0f;
				break;
			case TYPE_BLUE :
				Fcolor="blue";				
				this.width=14;
				beginRate=0.08f;
				scaleXY=0.08f;
				scaleYX=0.14f;
				break;
			case TYPE_BLACK :
				Fcolor="black";
				this.width=14;
				beginRate=0.08f;
				scaleXY=0.08f;
				scaleYX=0.14f;
				break;
			case TYPE_ORANGE :
				Fcolor="orange";				
				this.width=14;
				beginRate=0.08f;
				scaleXY=0.08f;
				scaleYX=1.2f;
				break;
			case TYPE_PURPLE :
				Fcolor="purple";				
				this.width=14;
				beginRate=0.08f;
				scaleXY=0.08f;
				scaleYX=0.9f;
				break;
			case TYPE_TOUCH :
				Fcolor = "yellow";
				this.width =14;
				beginRate=0.08f;
				scaleXY=0.08f;
				scaleYX=0.2f;
				break;
			default:
				Fcolor = "white";
		}

		this.state = STATE_NORMAL;
		this.stateTime = 0;
		addScoreFlag=0;

		// 默认速度
		velocity.x = SNOW_VELOCITY;
		randxy=new Random();
		this.moveflagx=moveflagX;
		this.moveflagy=moveflagY;
	}


	public void update() {
		// Movement scales with frame time; for example, a delta of 1/60 s moves one unit per axis
		// per frame when a flag is 1.
		px+=moveflagx*Gdx.graphics.getDeltaTime()*60;
		py+=moveflagy*Gdx.graphics.getDeltaTime()*60;
		if(px<10){
			moveflagx=-moveflagx;
			px=10;
		}
		// Example: px 789.5 with flag 1 and delta 1/60 reaches 790.5, so the flag flips to -1 and
		// px is set back to 790.
		if(px>790){
			moveflagx=-moveflagx;
			px=790;
		}
		if(py<10){
			moveflagy=-moveflagy;
			py=10;
		}
		if(py>470){
			moveflagy=-moveflagy;
			py=470;
		}
	}
}
