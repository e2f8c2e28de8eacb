// Stand-in for the EaseMob chat SDK 2.x (com.easemob): the content of an EMMessage.
package com.easemob.chat;

public abstract class MessageBody {
}
