package it.caltatia.icar.inf3.error;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class that stores messages associated to errors produced during the processing.
 */
public class ErrorMessagesBean implements Serializable{
    
    protected List messages = null;

    /** Creates a new instance of ErrorMessagesBean */
    public ErrorMessagesBean() {
        messages = new ArrayList();
    }
    
    public List getMessages() {
        return messages;
    }
    
    /**
     * Stores the given list itself, so later changes the caller makes to it show up here.
     */
    public void setMessages(List messages) {
        this.messages = messages;
    }
        
    /**
     * Add a new error message
     */
    public void addMessage(String msg) {
        messages.add(msg);
    }
    
    /**
     * Remove an error message
     */
    public void removeMessage(String msg) {
        // List.remove drops only the first equal message.
        messages.remove(msg);
    }
    
    /**
     * Remove all the messages stored
     */
    public void removeAllMessages() {
        // Replaces the list instead of clearing it, so lists obtained or set earlier keep their
        // contents.
        messages = new ArrayList();
    }
    
    public void addMessages(ErrorMessagesBean messagesBean){
        Iterator it = messagesBean.getMessages().iterator();
        while(it.hasNext()){
            // A non-String element throws ClassCastException.
            addMessage((String)it.next());
        }
    }
    
    
    @Override
    public String toString() {
        String messageString = new String();
        Iterator it = messages.iterator();
        while(it.hasNext()) {
            // Each message is followed by a newline, e.g. ["a","b"] gives "a\nb\n". An empty list
            // gives "".
            messageString += (String)it.next()+"\n";
        }
        return messageString;
    }
    
    public int size(){
        return this.messages.size();
    }

}
