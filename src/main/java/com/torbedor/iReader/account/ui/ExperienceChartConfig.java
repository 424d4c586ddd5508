/*
 * Collects fixed drawing values for the growth-value statistics charts. These are paddings and
 * offsets between an outer and an inner rectangle, six percentage ratios from 0.3 to 1, three
 * matching sets of six threshold values (day, hour and read), curve-area paddings and divisions,
 * and radius offsets, x/y offsets and divisors for five rings. Every field is a public static
 * final constant, so the values are fixed at compile time and shared by all users. Two static
 * helpers complete it: doParseFloat turns a string into a float, falling back to 0 on failure, and
 * doDivision divides two floats.
 */
package com.torbedor.iReader.account.ui;


/**
 * 
 * 成长值统计界面的表格绘制相关的信息
 */
public class ExperienceChartConfig {
	/** 内环白色粗矩形的内边距 */
	public static final float RECT_PADDING_TOP = 30;
	/**
	 * Left and bottom insets of the inner rectangle, used together with RECT_PADDING_TOP.
	 */
	public static final float RECT_PADDING_LEFT = 15;
	public static final float RECT_PADDING_BOTTOM = 30;
	
	/** 外环矩形的长度/高度 减去 内环的距离 */
	public static final float RECT_FATHER_MINUS_BOTTOM_HEIGHT = 45;
	/**
	 * Right, top and left counterparts of the bottom distance above; the four values differ (45,
	 * 60, 35, 25), so the inner rectangle is not centred.
	 */
	public static final float RECT_FATHER_MINUS_RIGHT_WIDTH = 60;
	public static final float RECT_FATHER_MINUS_TOP_HEIGHT = 35;
	public static final float RECT_FATHER_MINUS_LEFT_WIDTH = 25;	
	/** 外环矩形的长除以7 */
	public static final int   RECT_FATHER_DIVIDE_NUMBER = 7;
	public static final float RECT_BOTTOM_WORD   = 20;//距离底线
	public static final float RECT_TOP_WORD      = 10;//距离上方的高度
	/**一个星矩形的长度*/
	public static final float RECT_FATHER_TO_CHILD_RECT_WIDTH = 30;
	
	/**第一段换成百分比的比例 */
	public static final float RECT_30_RATIO  = 0.3F;	
	/**第二段换成百分比的比例 */
	public static final float RECT_60_RATIO  = 0.6F;
	/**第三段换成百分比的比例 */
	public static final float RECT_75_RATIO  = 0.75F;
	/**第四段换成百分比的比例 */
	public static final float RECT_90_RATIO  = 0.9F;
	/**第五段换成百分比的比例 */
	public static final float RECT_95_RATIO  = 0.95F;
	/**第六段换成百分比的比例 */
	public static final float RECT_100_RATIO = 1;
	
	/** 第一段标准是30%值 */
	public static final float RECT_DAY_30_STANDARD  = 83;
	/** 第二段标准是60%值 */
	public static final float RECT_DAY_60_STANDARD  = 166;
	/** 第三段标准是75%值 */
	public static final float RECT_DAY_75_STANDARD  = 287;
	/** 第四段标准是90%值 */
	public static final float RECT_DAY_90_STANDARD  = 398;
	/** 第五段标准是95%值 */
	public static final float RECT_DAY_95_STANDARD  = 460;
	/** 第六段标准是100%值 */
	public static final float RECT_DAY_100_STANDARD = 5000;
	
	/**第一段换成百分比之后1s的比例 */
	public static final float RECT_HOUR_30_STANDARD  = 499140;	
	/** 第二段标准是60%值 */
	public static final float RECT_HOUR_60_STANDARD  = 1488060;
	/** 第三段标准是75%值 */
	public static final float RECT_HOUR_75_STANDARD  = 4161960;
	/** 第四段标准是90%值 */
	public static final float RECT_HOUR_90_STANDARD  = 9478440;
	/** 第五段标准是95%值 */
	public static final float RECT_HOUR_95_STANDARD  = 2.0280042E08F;
	/** 第六段标准是100%值 */
	public static final float RECT_HOUR_100_STANDARD = 2.0990099E09F;
	/** 换成小时的单位换成毫秒的比例 */
	public static final float RECT_MILLISECOND_UNIT = 3600;
	/** 换成小时的单位 */
	public static final int RECT_HOUR_UNIT = 1;
		
	
	/** 第一段标准是30%值 */
	public static final float RECT_READ_30_STANDARD  = 27;	
	/** 第二段标准是60%值 */
	public static final float RECT_READ_60_STANDARD  = 79;
	/** 第三段标准是75%值 */
	public static final float RECT_READ_75_STANDARD  = 227;
	/** 第四段标准是90%值 */
	public static final float RECT_READ_90_STANDARD  = 508;
	/** 第五段标准是95%值 */
	public static final float RECT_READ_95_STANDARD  = 959;
	/** 第六段标准是100%值 */
	public static final float RECT_READ_100_STANDARD = 100000;
	
	/** 绘制曲线与矩形左右两边的间隔*/
	public static final float CURVE_PADDING_LEFT 						= 40;
	/**
	 * Right-side gap between the curve and the rectangle edge, paired with CURVE_PADDING_LEFT.
	 */
	public static final float CURVE_PADDING_RIGHT 						= 50;
	/** 绘制曲线画布距离最底边的距离*/
	public static final float CURVE_MINUS_BOTTOM_LINE_HEIGHT 			= 85;
	/**
	 * Gap kept between the curve canvas and the top line, the counterpart of the bottom distance
	 * above.
	 */
	public static final float CURVE_MINUS_TOP_LINE_HEIGHT 			    = 40;
	/**
	 * Number of horizontal and vertical divisions of the curve area; they are floats, so dividing
	 * a length by them gives a fractional step.
	 */
	public static final float CURVE_DIVIDE_HORIZONTAL_NUMBER 			= 4;
	public static final float CURVE_DIVIDE_VERTICAL_NUMBER 				= 7;

	public static final float CIRCLE_WORD_RATIO_Y_OFFSET 	= 16;
	//圆环的线宽
	public static final float CIRCLE_RING_WIDTH 		 						= 3;
	//将正常单位换成比例对应的值
	public static final int   CIRCLE_BIG_RING_DIVIDE 								= 6;
	//圆环和百分比文字之间的偏差
	public static final float CIRCLE_LINE_OFFSET 									= 4;
	//一个小圆和一个大圆之间的半径距离
	public static final float CIRCLE5_RADIUS_OFFSET 					= 22;
	/**
	 * Radius offsets fall steadily from ring 5 (22) down to ring 1 (2).
	 */
	public static final float CIRCLE4_RADIUS_OFFSET 					= 19;
	public static final float CIRCLE3_RADIUS_OFFSET 							= 13;
	public static final float CIRCLE2_RADIUS_OFFSET             = 7;
	public static final float CIRCLE1_RADIUS_OFFSET             = 2;
	//百分比和类型之间的偏移量
	public static final float CIRCLE_WORD_TYPE_Y_OFFSET 			= 1;
	//圆环5x的偏移量
	public static final float CIRCLE5_X_OFFSET                    = 36;
	//圆环5y的偏移量
	public static final float CIRCLE5_Y_OFFSET                    = 0;
	//圆环5x的除数
	public static final float CIRCLE5_X_DIVIDE                    = 1.2f;
	//圆环5y的除数
	public static final int CIRCLE5_Y_DIVIDE                      = 5;

	//圆环4x的偏移量
	public static final float CIRCLE4_X_OFFSET                    = 20;
	//圆环4y的偏移量
	public static final float CIRCLE4_Y_OFFSET                    = 10;
	//圆环4x的除数
	public static final float CIRCLE4_X_DIVIDE                    = 1.2f;
	//圆环4y的除数
	public static final float CIRCLE4_Y_DIVIDE                      = 1.5f;
	
	//圆环3x的偏移量
	public static final float CIRCLE3_X_OFFSET                    = 17;
	//圆环3y的偏移量
	public static final float CIRCLE3_Y_OFFSET                    = 13;
	//圆环3x的除数
	public static final int CIRCLE3_X_DIVIDE                      = 6;
	//圆环3y的除数
	public static final float CIRCLE3_Y_DIVIDE                      = 1.5f;

	//圆环2x的偏移量
	public static final float CIRCLE2_X_OFFSET                    = 32;
	//圆环2y的偏移量
	public static final float CIRCLE2_Y_OFFSET                    = 25;
	//圆环2x的除数
	public static final int CIRCLE2_X_DIVIDE                      = 6;
	//圆环2y的除数
	public static final int CIRCLE2_Y_DIVIDE                      = 6;

	//圆环1x的偏移量
	public static final float CIRCLE1_X_OFFSET                    = 16;
	//圆环1y的偏移量
	public static final float CIRCLE1_Y_OFFSET                    = 10;
	//圆环1x的除数
	public static final int CIRCLE1_X_DIVIDE                      = 2;
	//圆环1y的除数
	public static final int CIRCLE1_Y_DIVIDE                      = 2;

	/**
	 * Instances carry no state; every field and both helpers are static, so callers use the class
	 * directly.
	 */
	public ExperienceChartConfig() {
	}

	/**
	 * Plain float division, e.g. doDivision(10, 100) = 0.1; a zero divisor follows float rules and
	 * yields Infinity or NaN instead of throwing.
	 */
	public static float doDivision(float l, float r) {
		return l/r;
	}

	/**
	 * Parses value as a float, e.g. "12.5" gives 12.5f; null or non-numeric text raises an
	 * exception that is printed and swallowed, leaving the result at 0.
	 */
	public static float doParseFloat(String value) {
		float number = 0f;
		try {
            number = Float.parseFloat(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return number;
	}
}
