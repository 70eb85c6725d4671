package com.teltario.livewallpaper.gl;

public class MyFloatMath {
    
    static float toRadians(float angdeg) {
        return angdeg / 180.0f * PI;
    }

    static float toDegrees(float angrad) {
        return 180.0f * angrad / PI;
    }
    
    static final float PI = 3.1415927f;
    
    /**
     * The result lies in (0, 360], because % keeps the sign. For example, -90 gives 270, and both
     * 0 and 360 give 360.
     */
    static final float normalizedDegree(float deg) {
        deg %= 360.0f;
        return deg > 0.0f ? deg : deg + 360.0f;
    }
    
    /**
     * Returns the shortest signed turn in (-180, 180]. For example, to=10 and from=350 gives 20,
     * and equal angles give 0.
     */
    static final float getCircleDegreeDiffer(float to, float from)
    {
		float angle = normalizedDegree(to - from);// min 0 ~ max 360;
		
		//Return at [-180,180]
		return angle <= 180.0f ? angle : angle - 360.0f;
    }
	
	static final float bound(float value, float min, float max)
	{
		return value < min ? min : (value > max ? max : value);
	}

	/**
	 * Scales the value by factor and clamps its magnitude to [minInc, maxInc] while keeping
	 * the sign. A zero value counts as positive and yields minInc.
	 */
	static float getAppropriateIncValue(float curValue, float maxInc, float minInc, float factor)
	{
		float curIncRate = curValue*factor;
		if(curValue>=0) {
			curIncRate = curIncRate>maxInc ? maxInc : curIncRate<minInc ? minInc : curIncRate;
		} else {
			curIncRate = curIncRate<-maxInc ? -maxInc : curIncRate>-minInc ? -minInc : curIncRate;
		}

		return curIncRate;
	}

    static int bound(int value, int min, int max)
    {
		return value < min ? min : (value > max ? max : value);
	}
	
    
}
