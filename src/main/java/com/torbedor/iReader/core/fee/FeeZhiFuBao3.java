/*
 * Reads a payment info string from the JSON "Payinfo" key and, on exec, passes it on in an app
 * message.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.StringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class FeeZhiFuBao3 extends Fee implements Serializable 
{
	private static final long serialVersionUID = 5053967986088364765L;
	private String mPayInfo = "";
    public FeeZhiFuBao3() 
	{
		
	}
	
	@Override
	public boolean initFormJson(JSONObject json)
	{
        boolean ret;
        try {
            // A missing key makes this return false and leaves mPayInfo unchanged.
            mPayInfo = json.getString("Payinfo");
            ret = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        
        return ret;
	}
	
	@Override
	public void exec()
	{
	   // When StringUtil.isEmptyNull reports the info as empty, message 615 carries it; otherwise
	   // message 617 does.
	   if (StringUtil.isEmptyNull(mPayInfo)) {
          APP.sendMessage( 615, mPayInfo )  ;
	   }
       else {
          APP.sendMessage( 617, mPayInfo )  ;
       }
	}
}
