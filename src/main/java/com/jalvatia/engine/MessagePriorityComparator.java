/*
 * Orders Messages by arg1 so that higher values sort first; for example arg1 5 against 2 returns
 * -1, placing the 5 ahead. Equal priorities return 0 and keep no order of their own.
 */
package com.jalvatia.engine;

import android.os.Message;

import com.jalvatia.util.Logger;

import java.util.Comparator;

public class MessagePriorityComparator implements Comparator<Message> {  
	  
    /** 
     * Compare the priority between two messages; the message with the 
     * higher arg1 comes first. 
     */  
    public int compareMessages(Message lhs, Message rhs){  
        int ret = 0;  
        int lhsPriority = lhs.arg1;  
        int rhsPriority = rhs.arg1;  
          
        if ( lhsPriority > rhsPriority ){  
            Logger.debug("CoCoAd-ClientMsgCompare", "lhs has high PRI");  
            ret = -1;  
        }else if ( lhsPriority < rhsPriority ){  
            Logger.debug("CoCoAd-ClientMsgCompare", "rhs has high PRI");  
            ret = 1;  
        }else{  
            Logger.debug("CoCoAd-ClientMsgCompare", "lhs and rhs has same PRI");  
            ret = 0;  
        }  
          
        return ret;  
    }  
    
    /**
     * Delegates to compareMessages so both entry points give the same order.
     */
    @Override  
    public int compare(Message lhs, Message rhs) {  
        return compareMessages(lhs, rhs);  
    }  
}
