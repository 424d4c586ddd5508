/*
 * Holds one payment order built from a server JSON response and fetches an order id for it.
 * initFormJson fills in the merchant id, goods content, price and order URL. It falls back to
 * today's date in yyyyMMdd form for the order date and flags prices above 200 as large. exec calls
 * reqOrderID, which fetches the order URL. A status of "ok" sends message 609 with this object
 * placed in a Bundle as a Serializable; a failed request, a non-ok status or bad JSON sends
 * message 602 with mFeePurpose.
 */
package com.torbedor.iReader.core.fee;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FeeHuaFuBao2 extends Fee implements Serializable 
{
    /**
     * Filled by initFormJson and reqOrderID; these values travel with the object when it is put
     * into the 609 message.
     */
    private String mMerID = "";
    private String mGoodsID = ""; 
    private String mAmount = ""; // 金额
    private String mResultURL = "" ;
    private String mOrderURL = "" ;
    private String mOrderID = "";
    private String mStatus= "";
    private String mMerdate = ""; // 日期 yyyyMMdd
    /**
     * Set to the account user name each time initFormJson runs.
     */
    private String mMerPriv = "" ; // 账号
    private boolean mIsLargeFee = false;//是否大额（超过200）
    
    public boolean isLargeFee() {
		return mIsLargeFee;
	}
    
	public FeeHuaFuBao2() 
	{

	}
	
   @Override
   public boolean initFormJson(JSONObject json)
   {
      // Returns false if a required key is missing or Price is not an integer; fields read before
      // the failure keep their new values.
      boolean ret = true;
      
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
      mMerPriv = Account.getInstance().getUserName();
      
      try {
         // optString gives an empty string when OrderDate is missing, which leads to the today
         // fallback below.
         mMerdate = json.optString("OrderDate");
         if(TextUtils.isEmpty(mMerdate))
         {
            Date curDate= new Date();
            mMerdate = simpleDateFormat.format(curDate);
         }
         
         mMerID    = json.getString("MerId");
         mGoodsID  = json.getString("SmsContent");
         mAmount   = json.getString("Price");
         mOrderURL = json.getString("Url");
         
         // Price must parse as an integer: "250" sets the flag, "200" does not, and "12.5" throws,
         // so the method returns false.
         if(Integer.parseInt(mAmount)>200){
        	 mIsLargeFee=true;
         }
      }
      catch (Exception e) {
         ret = false;
         LOG.E("ireader2", "FeeHuaFuBao initFormJson error");
      }  
      
      return ret; 
   }
   
    @Override
    public void exec(){   
        reqOrderID();        
    }
    
    @Override
    public void showSMSProgressDialog(String mess)
    {
        // Shows a fixed dealing tip and ignores mess; cancelling the dialog sends message 603.
        APP.showProgressDialog(AppStrings.STR_DEALING_TIP, new APP.ProgressDialogListener() {    
            @Override
            public void onCancel( Object param ) {
                APP.sendEmptyMessage( 603 );
            }   
        }, null );
    }
    
    public void openHuaFuBao(){
    } 
    
 // 请求订单号
    public void reqOrderID()
    {
        // Results come through the listener: event 0 counts as failure, event 5 carries the
        // response body as a String, and other event types are ignored.
        HttpChannel orderHttpChannel = new HttpChannel();

        orderHttpChannel.setOnHttpEventListener(new HttpEventListener(){
            @Override
    		public void onHttpEvent(BaseHttpRequest sender, int eventType, Object param)
            {
    			switch(eventType)
    			{
    			case 0:   
    			    LOG.E("ireader2", "reqOrderID error:" +  param );
    			    APP.sendMessage( 602, mFeePurpose, 0 ) ;
    				break;
    			case 5:             			    
    			    try
                    {
    			        // Both "status" and "random" must be present; a missing key, or a body
    			        // that is not a JSON object, reaches the catch and sends 602.
    			        JSONObject json = (JSONObject) new JSONTokener((String) param).nextValue();
                        mStatus =  json.getString("status");
                        
                        mOrderID = json.getString("random"); 
                        if(mStatus.equalsIgnoreCase("ok"))
                        {
                            Message msg = new Message();
                            msg.what = 609;
                            Bundle data = new Bundle();
                            // Hands this whole fee object, including the new mOrderID, to whoever
                            // handles message 609.
                            data.putSerializable("feeHuaFuBao", FeeHuaFuBao2.this);                
                            msg.setData(data);
                            APP.sendMessage(msg);                             
                        }
                        else // 请求订单号失败
                        {
                		    APP.sendMessage( 602, mFeePurpose, 0 ) ;   
                        }
                    }
                    catch (Exception e)
                    {
                        LOG.E("ireader2", "reqOrderID error:json" );
                        APP.sendMessage( 602, mFeePurpose, 0 ) ;
                    }  
    			    break;
    			} 
            }
        });
          
        orderHttpChannel.getUrlString(URL.appendURLParam(mOrderURL));
        
    }

}
