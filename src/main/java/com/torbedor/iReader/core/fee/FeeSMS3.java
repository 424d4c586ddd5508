/*
 * Pays by sending a series of text messages, one address and content pair per step, read from
 * space-separated JSON strings. sendSMS sends the pair at mSendIndex and advances the index once
 * the SmsSender call returns. A successful last message reports 601 with mFeePurpose. Otherwise
 * the next send happens at once or, when the wait is over one second, a delayed message 606
 * carries this object. A failure reports 602.
 */
package com.torbedor.iReader.core.fee;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SmsSender;
import com.torbedor.iReader.tools.LOG;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeSMS3 extends Fee implements Serializable{
    
    private static final long serialVersionUID = 5704536694389572697L;
    
    public String[] mSMSAddr;
    public String[] mSMSContent;
    /**
     * Wait between messages in milliseconds: a ConfirmWait of 3 becomes 3000.
     */
    public int   mSendNextWait;
    /**
     * Position of the next pair to send; initFormJson resets it to 0.
     */
    public int mSendIndex;
    
    public FeeSMS3(){
    }
    
    @Override
    public boolean initFormJson(JSONObject json)
    {
       boolean ret = false ;
       try 
       {
          // Addresses and contents pair up by position after splitting on single spaces, so "a b"
          // gives two addresses.
          mSMSAddr = json.getString("SmsAddress").split(" "); 
          mSMSContent = json.getString("SmsContent").split(" ");
          
          mSendNextWait = json.getInt("ConfirmWait") * 1000; // 秒转毫秒
          mSendIndex = 0;
          ret = true;
       } 
       catch (JSONException e) 
       {
          LOG.E("json", "FeeSMS3 initFormJson error");
       }
       return ret ;
    }
    
    @Override
    public void exec(){
        sendSMS();
    }
    
    public void sendSMS(){
        // Once the index passes the last address, message 602 is sent instead of a text.
        if (mSendIndex >= mSMSAddr.length) {
            APP.sendEmptyMessage( 602 );
        }
        else {
            SmsSender.sendSMS(mSMSAddr[mSendIndex], mSMSContent[mSendIndex], new SmsSender.SmsResultCallback() {
                @Override
                public void onResult(int code, Object object) {
                    if (code == 1) {                        
                        if (mSendIndex+1 == mSMSAddr.length) {
                            APP.sendMessage( 601, mFeePurpose, 1 )  ;
                        }
                        else if (mSendNextWait > 1000) {                        
                            Message msg =new Message();
                            msg.what = 606 ;
                            
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("feeSMS", FeeSMS3.this);
                            msg.setData(bundle);
                            
                            APP.sendMessageDelay(msg, mSendNextWait);
                        }
                        else {
                            sendSMS();
                        }
                    }
                    else {
                        APP.sendEmptyMessage( 602 );
                    }
                }
            }, this,new Runnable() {
                @Override
                public void run() {
                        APP.sendEmptyMessage( 602 );                        
                }
            });
            mSendIndex++;                 
        }     
    }

}
