/*
 * Plain holder for one chat message's sender, recipient, text and creation time.
 */
package com.dralavan.worklypro.support;

public class ChatMessage {
    public String user_from;
    public String user_to;
    public String message;
    public String dt_created;
}
