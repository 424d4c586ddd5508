/*
 * Holds one user's sign-in state and a list of at most five tips, with a parallel list of tip
 * names for display. getTipShowList, addTip and removeTip keep the two lists index-aligned. They
 * insert a placeholder tip with an empty id when the list would be empty, and drop that
 * placeholder once a real tip arrives. A tip pushed out of a full list is remembered and restored
 * when a slot frees up.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SignData implements Serializable {
    /** 是否签到*/
    public boolean is_signed;
    /** 用户id*/
    public String userId;
    /** 是否为默认*/
    public boolean isDefault;
    /** 缓存时间*/
    public int cacheTime = 20*60;
    /** 当前时间戳*/
    public long current_ts;
    /** 格式化的服务器时间*/
    public String formatDate;

    /** 按钮*/
    public String buttonIconUrl;
    public String buttonText;
    public String buttonUrl;
    /**
     * Tips by position; an entry whose id is empty is the default placeholder.
     */
    public List<Tip> tipList;
    private List<String> tipShowList; // 与tipList对应的tip名称，最多5个
    /** json字符串:[{"id":"id1","name":"name1","url":"url1"},{"id":"id2","name":"name2","url":"url2"}] */
    public String tipListStr;


    /** 在超出tip size的时候，保存被替换掉的tip*/
    private Tip mOldTip;

    public static class Tip {

        public Tip(String id, String name, String url) {
            this.id=id;
            this.name=name;
            this.url=url;
        }

        public String id;
        public String name;
        public String url;

    }

    @Override
    public String toString() {
        return "SignData{" + "is_signed=" + is_signed + ", userId='" + userId + '\'' + ", isDefault=" + isDefault
                + ", buttonIconUrl='" + buttonIconUrl + '\'' + ", buttonText='" + buttonText + '\'' + ", buttonUrl='"
                + buttonUrl + '\'' + ", tipList=" + tipList + ", tipShowList=" + tipShowList + ", tipListStr='"
                + tipListStr + '\'' + '}';
    }

    /**
     * Rebuilds the name list when its size differs from tipList or tipList is empty. In the empty
     * case it first adds the placeholder, whose text depends on is_signed. Null tips are skipped,
     * so they get no name.
     */
    public List<String> getTipShowList(){

        if(tipShowList==null){
            tipShowList = new ArrayList<>();
        }

        if(tipList==null){
            tipList = new ArrayList<>();
        }

        if (tipShowList.size()!=tipList.size()||tipList.size()==0) { // 说明tipList添加了新的，不一致
            if(tipList.size()==0){ // 说明要加上默认值
                tipList.add(new Tip("",is_signed? APP.getString(R.string.sign_tip):APP.getString(R.string.not_sing_tip), URL.URL_SIGN_JUMP_DEFAULT));
            }
            tipShowList.clear();
            for (Tip tip:tipList){
                if(tip!=null) {
                    tipShowList.add(tip.name);
                }
            }
        }
        return tipShowList;
    }


    /**
     * Negative page values are ignored; page is used for nothing else.
     */
    public void addTip(Tip tip,int page){
        if(page<0){
            return;
        }
        if(tipList==null){
            tipList = new ArrayList<>();
        }
        if(tipShowList==null){
            tipShowList= new ArrayList<>();
        }

        // 如果tipList不为空，原来是默认值的tip.那么需要替换成新的
        if (tipList.size()>0){
            // Any tip with an empty or null id marks the placeholder, so both lists are emptied
            // before the new tip goes in.
            boolean hasDefault = false;
            for (Tip tip1:tipList){
                if (TextUtils.isEmpty(tip1.id)){
                    hasDefault = true;
                }
            }
            if (hasDefault){
                tipList.clear();
                tipShowList.clear();
            }
        }

        // At five tips the last slot is overwritten. With A to E held, adding F gives A to D plus
        // F and keeps E in mOldTip, unless E had F's id.
        if(tipList.size() >= 5){ // 如果tipList满了
            //替换最后一个位置的
            Tip tip1 = tipList.set(tipList.size()-1,tip);
            if (tip1!=null&&!TextUtils.equals(tip1.id,tip.id)){ // 设置id不相同了，会把原来的tip信息储存下来
                mOldTip = tip1;
            }
            tipShowList.set(tipShowList.size()-1,tip.name);
            return;
        }
        tipList.add(tip);
        tipShowList.add(tip.name);
    }

    /**
     * 删除tip ，同时如果删除后tipList为空，就会加上默认值
     * @param tip
     */
    public void removeTip(Tip tip){

        if(tip==null){
            return;
        }
        if(tipList == null||tipList.size()==0){
            return;
        }
        int lastSelectPos = -1;
        // Scans from the end and removes only the last tip with a matching id, then removes the
        // name at the same index.
        for(int i= tipList.size()-1;i>=0;i--){
            if(TextUtils.equals(tipList.get(i).id, tip.id)){
                lastSelectPos =i;
                tipList.remove(i);
                break;
            }
        }

        if(lastSelectPos>=0&&tipShowList.size()>lastSelectPos) {
            tipShowList.remove(lastSelectPos);
        }

        if(tipList.size()==0){
            Tip defTip =  new Tip("",is_signed? APP.getString(R.string.sign_tip):APP.getString(R.string.not_sing_tip), URL.URL_SIGN_JUMP_DEFAULT);
            tipList.add(defTip);
            tipShowList.add(defTip.name);
            return;
        }

        // 补齐空位
        if(tipList.size()<5){
            if(mOldTip!=null) {
                tipList.add(mOldTip);
                tipShowList.add(mOldTip.name);
                mOldTip = null;
            }
        }
    }

}
