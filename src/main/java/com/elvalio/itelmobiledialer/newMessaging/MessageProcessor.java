/*
 * Keeps a persistent queue of SIP instant-message transactions, with a worker thread that resends
 * each unfinished entry until a reply marks it successful. sendMessage splits outgoing text into
 * parts and queues them, and queueNewMessage queues group requests. parseMessage reads incoming
 * requests and replies, matches them to queued entries by Call-ID, fires SIPProvider callbacks and
 * queues any reply that still has to be sent. Every enqueue rewrites MSG_QUEUE.txt and interrupts
 * the worker's sleep, so new work is picked up at once. The worker is started through
 * startProcessor and can run only once per instance.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MessageProcessor extends Thread {
    /**
     * Holds chunks of incoming multi-part messages until all parts of one split message have
     * arrived.
     */
    private MultiPartBuffer multiPartBuffer ;
    private Context context;
    /**
     * Scratch buffer for the X-iTelMultiPartIM header value; it is only used inside parseMessage's
     * lock.
     */
    private ByteArray headerBuffer = new ByteArray();
    /**
     * Scratch buffers reused by every parseMessage call; the synchronized block in parseMessage
     * keeps two packets from overwriting each other's values.
     */
    ByteArray lineBuffer = new ByteArray(1400);
    ByteArray contentBuffer = new ByteArray(2000);
    /**
     * Incremented once per outgoing message or part and written into that message's sequence
     * number.
     */
    private int sequenceNumber;
    /**
     * Volatile because the worker reads it in its loop while startProcessor and stopProcessor
     * write it from other threads.
     */
    private volatile boolean running = false;
    private SIPProvider sipProvider;
    /**
     * enqueue keeps at most one entry per Call-ID; entries stay after success and are evicted only
     * when the queue reaches queueLimit.
     */
    private List<Message> messageQueue ;
    /**
     * Mirrors messageQueue.size(); enqueue updates it alongside every add and remove.
     */
    private int queueSize;
    /**
     * Static, so all instances share the limit; it starts at 100 and is raised to a larger loaded
     * queue or after an enqueue that cannot evict enough.
     */
    private static int queueLimit = 100;
    /**
     * Restores the queue written by saveQueue; any read or cast failure, including a missing file,
     * is swallowed and leaves an empty synchronized list.
     */
    public MessageProcessor(Context context, SIPProvider sipProvider) {
        this.context = context;
        multiPartBuffer = new MultiPartBuffer();
        this.sipProvider = sipProvider;
        try (FileInputStream fileInput = this.context.openFileInput("MSG_QUEUE.txt")) {
            ObjectInputStream objectInput = new ObjectInputStream(fileInput);
            Object object = objectInput.readObject();
            // Unchecked cast of whatever object saveQueue last wrote.
            messageQueue = (List<Message>) object;
            objectInput.close();
        } catch (Exception ex) {}
        if (messageQueue == null) {
            messageQueue = Collections.synchronizedList(new ArrayList<Message>());
        }
        queueSize = messageQueue.size();
        // With the limit raised to the loaded size, the next enqueue is already at the limit and
        // evicts successful entries until fewer than 100 remain; e.g. 150 loaded entries give
        // limit 150, and the first enqueue trims.
        if (queueSize > queueLimit) queueLimit = queueSize;
    }
    /**
     * Serializes the whole queue to app-private storage, replacing the previous file; write
     * failures are ignored, so the saved copy can lag behind memory.
     */
    private void saveQueue() {
        try (FileOutputStream fileOut = context.openFileOutput("MSG_QUEUE.txt", Context.MODE_PRIVATE)) {
            ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(messageQueue);
            objectOut.close();
        } catch(Exception ex) {}
    }
    /**
     * Queues each part, starts the worker, then reports a single sent message to SIPProvider: a
     * clone of the first part whose content is all part contents joined again. content must be
     * non-empty, because get(0) needs at least one part.
     */
    public final void sendMessage(String user, String content, boolean isGroup) {
        List<Message> partMessages = createPartMessages(new String(user), new String(content), isGroup);
        StringBuilder buffer = new StringBuilder();
        for (Message partMessage : partMessages) {
            // Each part is its own queue entry with its own Call-ID, so each is resent and
            // acknowledged separately.
            enqueue(partMessage);
            buffer.append(partMessage.getMsgContent());
        }
        startProcessor();
        Message copy = (Message) partMessages.get(0).clone();
        copy.setMsgContent(buffer.toString());
        sipProvider.notifyMessageSent(copy, content);
    }
    /**
     * Splits content into pieces of at most 425 characters, one IM_SEND message each. Example:
     * 1000 characters give pieces of 425, 425 and 150, with Call-IDs id, id-1 and id-2 (the base
     * is generated anew per part) and multi-part numbers 1/3, 2/3 and 3/3. Empty content gives an
     * empty list.
     */
    private List<Message> createPartMessages(String user, String content, boolean isGroup) {
        int partLength = 459 - 34;
        // Initial capacity is the ceiling of length / 425.
        List<String> contentList = new ArrayList<String>((content.length() + partLength - 1) / partLength);
        for (int start = 0; start < content.length(); start += partLength) {
            contentList.add(content.substring(start, Math.min(content.length(), start + partLength)));
        }
        List<Message> result = new ArrayList<>();
        int part = 0;
        // All parts carry one timestamp; parseMessage groups incoming parts by their Timestamp
        // value.
        long currentTimeStamp = System.currentTimeMillis();
        for (String partContent : contentList) {
            Message message = new Message();
            // The suffix uses part before it is incremented below, so the first part has none and
            // the second gets -1.
            message.setCallID(generateCallId(sipProvider.getUserName()) + (part > 0 ? "-" + part : "")); // each part its own Call-ID
            message.setFromUser(sipProvider.getUserName());
            ByteArray fromTag = new ByteArray();
            fromTag.append("111");
            SIPProvider.appendRandomDigits(fromTag);
            message.setFromTag(fromTag.toString());
            message.setMsgContent(partContent);
            message.setMsgStatus(Message.MessageStatus.IM_SEND_TRYING);
            message.setMsgType(Message.MessageType.IM_SEND);
            message.setSequenceNumber(++sequenceNumber);
            message.setTimeStamp(currentTimeStamp);
            message.setToTag(sipProvider.getToTag());
            message.setUser(user);

            // For a group the recipient user is the group ID itself.
            if(isGroup) message.setGroupId(user);
            ByteArray branch = new ByteArray();
            branch.append("z9hG4bK21584");
            SIPProvider.appendRandomDigits(branch);
            message.setBranch(branch.toString());

            // A single piece is not flagged multi-part and leaves part at 0.
            if (contentList.size() > 1) {
                message.setMultiPart(true);
                message.setMultiPartNumber((++part) + "/" + contentList.size());
            }

            result.add(message);
        }
        return result;
    }

    /**
     * Builds one control message, such as a group request, with the given group fields and queues
     * it for the worker; a null status or type leaves the Message defaults in place.
     */
    public final void queueNewMessage(String user, String groupName, String groupId, String groupMembers, Message.MessageStatus status, Message.MessageType messageType) {
        int seqNum = ++sequenceNumber;

        Message message = new Message();
        String callID = generateCallId(sipProvider.getUserName());
        message.setCallID(callID);
        message.setFromUser(sipProvider.getUserName());

        ByteArray fromTag = new ByteArray();
        fromTag.append("111");
        SIPProvider.appendRandomDigits(fromTag);
        message.setFromTag(fromTag.toString());

        if(status!=null) message.setMsgStatus(status);
        if(messageType!=null) message.setMsgType(messageType);
        message.setSequenceNumber(seqNum);
        message.setTimeStamp(System.currentTimeMillis());
        message.setToTag(sipProvider.getToTag());
        message.setUser(user);
        message.setGroupId(groupId);
        message.setGroupName(groupName);
        message.setGroupMembers(groupMembers);

        ByteArray branch = new ByteArray();
        branch.append("z9hG4bK21584");
        SIPProvider.appendRandomDigits(branch);
        message.setBranch(branch.toString());

        enqueue(message);
        startProcessor();
    }

    /**
     * Parses one raw SIP packet of the given kind and matches it by Call-ID to a queued entry or a
     * new Message. It then reacts according to messageType and returns that entry. It returns null
     * for a 100 that does not answer a queued IM_SEND, and for an ACK with an unknown Call-ID.
     */
    public final Message parseMessage(ByteArray message, int length, Message.MessageType messageType, Message.MessageStatus status) {
        Message tempMsg;
        int tempInt;
        String callId;
        String fromTag;
        String toTag;
        String branch;
        long timestamp = 0;
        String tempContentLength;
        String content = "";
        boolean exists = false;
        int contentLength = 0;
        // Locked on this, the same monitor enqueue uses, so the shared scratch buffers and the
        // queue scan never interleave with another parse or an enqueue.
        synchronized (this) {
            lineBuffer.reset();
            contentBuffer.reset();

            // Each lookup copies the text after the header name up to the next CR into lineBuffer,
            // capped at the given length; buffers are reset between lookups so earlier values do
            // not remain.
            message.getStrValueUptoSlashR("Call-ID: ", lineBuffer, 150);
            callId = lineBuffer.toString();
            lineBuffer.reset();
            contentBuffer.reset();

            message.getStrValueUptoSlashR("From:", lineBuffer, 500);
            // The tag is searched in the extracted From line only, so the To tag cannot be picked
            // up here.
            lineBuffer.getStrValueUptoSlashR("tag=", contentBuffer, 74);
            fromTag = contentBuffer.toString();

            lineBuffer.reset();
            contentBuffer.reset();

            message.getStrValueUptoSlashR("To:", lineBuffer, 500);
            lineBuffer.getStrValueUptoSlashR("tag=", contentBuffer, 74);
            // messages without a To tag get a generated one
            if(contentBuffer.isEmpty()) { contentBuffer.append("555"); SIPProvider.appendRandomDigits(contentBuffer); SIPProvider.appendRandomDigits(contentBuffer); }
            toTag = contentBuffer.toString();
            lineBuffer.reset();

            message.getStrValueUptoSlashR("branch=", lineBuffer, 99);
            branch = lineBuffer.toString();

            lineBuffer.reset();
            // A missing or non-numeric Timestamp falls back to the current time; multi-part
            // grouping below keys on this value.
            message.getStrValueUptoSlashR("Timestamp: ", lineBuffer, 150);
            {
                boolean parsed = false;
                if (!lineBuffer.isEmpty()) {
                    try {
                        timestamp = Long.parseLong(lineBuffer.toString().trim());
                        parsed = true;

                    } catch (NumberFormatException ignored) {}
                }

                if (!parsed) {
                    timestamp = System.currentTimeMillis();
                }
            }


            lineBuffer.reset();
            message.getStrValueUptoSlashR("Content-Length: ", lineBuffer, 150);
            tempContentLength = lineBuffer.toString();
            android.util.Log.i("MobileDialer", "Content Length: " + tempContentLength);
            contentBuffer.reset();
            // contentBuffer gets a full copy of the packet so it can be advanced to the body
            // without moving message.
            contentBuffer.copy(message);

            // A parsable positive Content-Length reads exactly that many body bytes, and zero
            // leaves content empty. An unparsable value, including an empty one from a missing
            // header, takes the catch path.
            try { contentLength = Integer.parseInt(tempContentLength.trim());
                if (contentLength > 0) {
                    tempInt = contentBuffer.iTelStrstr("Content-Length: ");
                    // Assumes the body starts four bytes after the length value, past the line's
                    // CRLF and the blank line's CRLF. Example: value "12" found at offset 300
                    // moves forward 300 + 16 + 2 + 4 = 322.
                    contentBuffer.forward(tempInt + "Content-Length: ".length() + tempContentLength.length() + 4);
                    lineBuffer.reset();
                    lineBuffer.append(contentBuffer, contentLength);
                    android.util.Log.i("MobileDialer", "Message Content: temp: " + contentBuffer);
                    // Body bytes are decoded as UTF-8, with the platform charset as fallback.
                    try { content = new String(lineBuffer.getBytes(), "UTF-8"); } catch (Exception ex) { content = new String(lineBuffer.getBytes()); }
                    android.util.Log.i("MobileDialer", "Message Content: " + content);
                }
            }catch(Exception e){
                // Fallback takes the text after the blank line up to the next CR, at most 1000
                // bytes, so only the body's first line is kept.
                contentBuffer.reset();
                message.getStrValueUptoSlashR("\r\n\r\n", contentBuffer, 1000);
                try { content = new String(contentBuffer.getBytes(), "UTF-8"); } catch (Exception ex) { content = new String(contentBuffer.getBytes()); }
                android.util.Log.i("MobileDialer", "Message Content2: " + content);
            }

            lineBuffer.reset();
            contentBuffer.reset();
            // User part of the To URI: the text after "To: <sip:" up to the "@".
            message.getStrValueUptoSlashR("To: <sip:", lineBuffer, 150);
            tempInt = lineBuffer.iTelStrstr("@");
            contentBuffer.append(lineBuffer, tempInt);
            String toUser = contentBuffer.toString();

            lineBuffer.reset();
            contentBuffer.reset();
            message.getStrValueUptoSlashR("From: <sip:", lineBuffer, 150);
            tempInt = lineBuffer.iTelStrstr("@");
            contentBuffer.append(lineBuffer, tempInt);
            String fromUser = contentBuffer.toString();
            lineBuffer.reset();

            // Absent group headers give empty strings, and later code treats an empty group ID as
            // not a group.
            message.getStrValueUptoSlashR("X-GroupID: ", lineBuffer, 150);
            String groupId = lineBuffer.toString();
            lineBuffer.reset();

            message.getStrValueUptoSlashR("Subject: ", lineBuffer, 150);
            String groupName = lineBuffer.toString();
            lineBuffer.reset();

            message.getStrValueUptoSlashR("X-Members: ", lineBuffer, 1000);
            String groupMembers = lineBuffer.toString();

            // exists records whether this Call-ID was queued before this packet, because
            // findOrCreateMessage may return a new Message that is not queued.
            List<Message> copiedQueue = new ArrayList<Message>(messageQueue);
            for (Message msg : copiedQueue) {
                if (msg.getCallID().equals(callId)) {
                    exists = true;
                }
            }

            tempMsg =
                findOrCreateMessage(fromUser, toUser, fromTag, toTag, branch, callId, content, timestamp, length, messageType, status, groupId, groupName, groupMembers);

            switch (messageType) {
                case IM_100_TRYING:
                    // A 100 only counts for a queued IM_SEND; marking it successful stops the
                    // worker from resending that message.
                    if (exists) {
                        if (tempMsg.getMsgType() != Message.MessageType.IM_SEND) {
                            return null;
                        }
                        if (tempMsg.getMsgType() != Message.MessageType.IM_100_TRYING) {
                            // The last argument tells sendResponse whether the entry has a
                            // non-empty group ID.
                            sipProvider.sendResponse(tempMsg.getCallID(), (short) 100, tempMsg.getGroupId().length() !=0 );
                        }
                        tempMsg.setMsgType(Message.MessageType.IM_100_TRYING);
                        tempMsg.setSuccessful(true);
                        android.util.Log.i("alex", "alex noob got " + messageType + " for " + tempMsg.getMsgContent() + " caller id " + tempMsg.getCallID());
                    } else {
                        return null;
                    }
                    break;

                case IM_200_OK_RECV:

                    // Replies to queued group requests: each callback fires only on the first
                    // reply, because the entry is then marked successful, so retransmitted replies
                    // are ignored.
                    if (tempMsg.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE) {
                        if (tempMsg.isSuccessful() == false) {
                            sipProvider.onGroupSubscribe(tempMsg.getFromUser(), tempMsg.getCallID(), tempMsg.getGroupId(), tempMsg.getGroupName(), tempMsg.getGroupMembers(), 1);//isGroupCreation
                            tempMsg.setSuccessful(true);
                        }
                        break;
                    } else if (tempMsg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
                        if (tempMsg.isSuccessful() == false) {
                            sipProvider.onGroupSubjectChanged(tempMsg);
                            tempMsg.setSuccessful(true);
                        }

                    } else if (tempMsg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
                            if (tempMsg.isSuccessful() == false) {
                                sipProvider.onGroupMembersAdded(tempMsg);
                                tempMsg.setSuccessful(true);
                            }
                    } else if (tempMsg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {
                        if (tempMsg.isSuccessful() == false) {
                            sipProvider.onGroupMembersRemoved(tempMsg);
                            tempMsg.setSuccessful(true);
                        }
                    } else if (tempMsg.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY) {
                        boolean isGroupOwner = false;
                        lineBuffer.reset();
                        // forward(16) skips the 16 characters of "X-GroupCreator: ", and the rest
                        // is compared with the local user name.
                        if (message.getStrUptoSlashR("X-GroupCreator: ", lineBuffer, 150)) {
                            lineBuffer.forward(16);
                            if (lineBuffer.toString().equals(sipProvider.getUserName()))
                                isGroupOwner = true;
                        }

                        // Unlike the other branches, this passes the group name and members parsed
                        // from this reply, not those stored on the entry.
                        sipProvider.onGroupQueryResponse(tempMsg.getGroupId(), groupName, groupMembers, isGroupOwner ? 1 : 0);
                        tempMsg.setSuccessful(true);
                    } else {
                        // 200 for an ordinary message: the response goes out at most once. The
                        // entry is then re-queued as an unfinished IM_ACK_SEND, which the worker
                        // sends and marks done.
                        if (tempMsg.getMsgType() != Message.MessageType.IM_ACK_SEND) {
                            sipProvider.sendResponse(tempMsg.getCallID(), (messageType == Message.MessageType.IM_200_OK_RECV ? (short) 200 : (short) 404), tempMsg.getGroupId().length() !=0  );
                        }
                        tempMsg.setMsgType(Message.MessageType.IM_ACK_SEND);
                        tempMsg.setSuccessful(false);
                        enqueue(tempMsg);
                        android.util.Log.i("alex", "alex noob got " + messageType + " for " + tempMsg.getMsgContent() + " caller id " + tempMsg.getCallID());
                    }

                    break;
                case IM_404_NOT_FOUND:
                    // A failed group request is only marked done, with no callback; every branch
                    // of this case breaks, so control never falls into IM_ACK_RECV.
                    if (tempMsg.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE) {
                        if (tempMsg.isSuccessful() == false) {
                            tempMsg.setSuccessful(true);
                        }
                        break;
                    } else if (tempMsg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
                        if (tempMsg.isSuccessful() == false) {
                            tempMsg.setSuccessful(true);
                        }
                        break;
                    } else if (tempMsg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
                        if (tempMsg.isSuccessful() == false) {
                            tempMsg.setSuccessful(true);
                        }
                        break;
                    } else if (tempMsg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {
                        if (tempMsg.isSuccessful() == false) {
                            tempMsg.setSuccessful(true);
                        }
                        break;
                    } else if (tempMsg.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY) {
                        if (tempMsg.isSuccessful() == false) {
                            tempMsg.setSuccessful(true);
                        }
                        break;
                    } else {
                        // A 404 for an ordinary message takes the same path as the 200 case,
                        // answering with 404.
                        if (tempMsg.getMsgType() != Message.MessageType.IM_ACK_SEND) {
                            sipProvider.sendResponse(tempMsg.getCallID(), (messageType == Message.MessageType.IM_200_OK_RECV ? (short) 200 : (short) 404), tempMsg.getGroupId().length() !=0  );
                        }
                        tempMsg.setMsgType(Message.MessageType.IM_ACK_SEND);
                        tempMsg.setSuccessful(false);
                        enqueue(tempMsg);
                        android.util.Log.i("alex", "alex noob got " + messageType + " for " + tempMsg.getMsgContent() + " caller id " + tempMsg.getCallID());



                        break;
                    }
                case IM_ACK_RECV:
                    // Set before the exists check; for an unknown Call-ID it lands on a fresh
                    // Message that the null return discards.
                    tempMsg.setSuccessful(true);
                    if (exists) {
                        android.util.Log.i("alex", "alex noob got ack for " + tempMsg.getMsgContent() + " caller id " + tempMsg.getCallID());
                    } else {
                        return null;
                    }
                    break;
                case IM_GROUP_SUBSCRIBE_RECV:

                    // Re-queued as unfinished so the worker sends the reply and then marks it
                    // done. A retransmitted request re-queues it, so the reply is sent again.
                    // onGroupSubscribe fires only for a new Call-ID, while onGroupLeft runs on
                    // every copy.
                    tempMsg.setSuccessful(false);
                    enqueue(tempMsg);

                    if (tempMsg.getMsgStatus() == Message.MessageStatus.IM_GROUP_LEAVE) {
                        sipProvider.onGroupLeft(tempMsg);
                    } else {
                        if (exists == false) {
                            String subjectLine;
                            // An empty Subject is shown as "Group".
                            if (tempMsg.getGroupName().length() == 0) {

                                subjectLine = "Group";
                            } else {
                                subjectLine = tempMsg.getGroupName();
                            }
                            // Passes 0 where the group-create reply path passes 1.
                            sipProvider.onGroupSubscribe(tempMsg.getFromUser(), tempMsg.getCallID(), tempMsg.getGroupId(), subjectLine, tempMsg.getGroupMembers(), 0);
                        }
                    }
                    break;
                case IM_GROUP_UPDATE_RECV:

                    // Callbacks for received group updates run in the worker after the reply is
                    // sent, not here.
                    tempMsg.setSuccessful(false);
                    enqueue(tempMsg);
                    break;
                case IM_RECEIVE:
                    // Only the first copy of a Call-ID is delivered to the app; duplicates are
                    // just re-queued, so the reply is sent again.
                    if (exists == false) {
                        if (message.iTelStrstr("X-iTelMultiPartIM: ") != -1) {
                            int partNumber, partCount;

                            headerBuffer.reset();
                            message.getStrValueUptoSlashR("X-iTelMultiPartIM: ", headerBuffer, 1000);
                            // The header value is "n/m"; a value that does not split into two
                            // pieces gives 0/0.
                            String[] allParts = headerBuffer.toString().split("/");
                            if (allParts.length != 2) {
                                partCount = partNumber = 0;
                            } else {
                                partNumber = Integer.parseInt(allParts[0]);
                                partCount = Integer.parseInt(allParts[1]);
                            }

                            // The Call-ID of the first stored chunk for this timestamp becomes the
                            // ID of the whole message, so each delivery of a growing message
                            // reuses it. Example: part 1/3 with ID A, then 2/3 with ID A-1, are
                            // delivered first as A with part one, then as A with parts one and two
                            // joined.
                            String firstPartCallId = multiPartBuffer.firstPartOrDefault(callId, timestamp);
                            multiPartBuffer.addPart(timestamp, partNumber, content, firstPartCallId);
                            tempMsg.setMsgContent(multiPartBuffer.joinParts(timestamp));

                            // Once m chunks are stored the group is dropped, so a later message
                            // with the same timestamp starts fresh.
                            multiPartBuffer.removeIfComplete(timestamp, partCount);
                            callId = firstPartCallId;
                        }

                        android.util.Log.i("alx", "from sam vai " + timestamp + " " + callId);
                        sipProvider.onMessageReceived(callId, tempMsg);
                    }
                    // Received messages stay unfinished: the worker resends on every pass until an
                    // ACK with this Call-ID marks the entry successful.
                    tempMsg.setSuccessful(false);
                    enqueue(tempMsg);
                    android.util.Log.i("alex", "alex noob got message" + tempMsg.getMsgContent() + " caller id " + tempMsg.getCallID());
                    break;
            }
            // Early returns above skip this; startProcessor only starts a thread that has never
            // run.
            startProcessor();
            return tempMsg;
        }
    }
    /**
     * Returns the queued entry with this Call-ID, copying in a non-empty group ID; otherwise it
     * builds a new, unqueued Message from the parsed fields. The new Message stores the packet
     * length as its sequence number.
     */
    private Message findOrCreateMessage(String fromUser, String toUser, String fromTag, String toTag, String branch, String callId, String content, long timestamp, int length, Message.MessageType messageType, Message.MessageStatus status, String groupId, String groupName, String groupMembers) {
        Message tempMsg = null;
        List<Message> copiedQueue = new ArrayList<Message>(messageQueue);
        for (Message msg : copiedQueue) {
            if (msg.getCallID().equals(callId)) {
                if(!(groupId.length()==0)) {
                    msg.setGroupId(groupId);
                }
                return msg;
            }
        }

        tempMsg = new Message();
        tempMsg.setCallID(callId);
        tempMsg.setFromUser(fromUser);
        tempMsg.setFromTag(fromTag);

        tempMsg.setMsgContent(content);
        tempMsg.setSequenceNumber(length);
        tempMsg.setTimeStamp(timestamp);
        tempMsg.setToTag(toTag);
        tempMsg.setMsgType(messageType);
        tempMsg.setBranch(branch);
        tempMsg.setUser(toUser);

        if(!(groupId.length()==0)) {
            tempMsg.setGroupId(groupId);
        }
        if(!(groupName.length()==0)) {
            tempMsg.setGroupName(groupName);
        }
        tempMsg.setGroupMembers(groupMembers);
        if(status!=null) tempMsg.setMsgStatus(status);

        return tempMsg;
    }
    private synchronized void enqueue(Message message) { // the receiver's and the sender's threads both queue
        // An entry with the same Call-ID is removed first, so the new one replaces it at the end
        // of the queue.
        int existingIndex = indexOfCallId(message.getCallID());
        if(existingIndex != -1) {
            messageQueue.remove(existingIndex);
            queueSize--;
        }
        // At the limit, successful entries are evicted from the front until fewer than 100 remain,
        // and the limit is set to the new size. Example: limit 100, 100 entries, three done near
        // the front: the loop stops at 99, the limit drops to 99, and the add below brings both
        // back to 100. With no done entries nothing is evicted, and the queue and limit grow past
        // 100.
        if (queueSize >= queueLimit) {
            for (int i = 0; i < messageQueue.size(); ++i) {
                Message msg = messageQueue.get(i);
                if (msg.isSuccessful()) {
                    messageQueue.remove(i--); // the next entry moved into i
                    queueSize--;
                    if (queueSize < 100) break;
                }
            }
            queueLimit = queueSize;
        }
        queueSize++;
        messageQueue.add(message);
        if(queueSize > queueLimit)
            queueLimit = queueSize;
        // Saved on every change, so a new instance restores pending work.
        saveQueue();
        // Wakes the worker from either sleep, including the idle one, so the new entry is sent
        // without waiting.
        interrupt();
        android.util.Log.i("alex", "bal sal queue size " + queueLimit + " crnt size " + queueSize + " exists " + existingIndex);
    }
    /**
     * Linear scan; returns the first index with an equal Call-ID, or -1.
     */
    private int indexOfCallId(String callId) {
        for(int i=0; i<messageQueue.size(); i++) {
            if (messageQueue.get(i).getCallID().equals(callId)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Milliseconds followed by the user name, e.g. 1234 and user u give "1234u"; two calls in the
     * same millisecond for one user give equal IDs.
     */
    private static String generateCallId(String user) {
        return Long.toString(System.currentTimeMillis()) + user;
    }

    /**
     * Each pass sends every unfinished entry, newest first, working on a snapshot so enqueues from
     * other threads do not disturb the iteration.
     */
    @Override
    public final void run() {
        running = true;
        while(running) {
            List<Message> copiedQueue = new ArrayList<Message>(messageQueue);
            boolean allDone = true;
            android.util.Log.i("alex", "alex pro p");
            for (int i = copiedQueue.size() - 1; i >= 0; --i) {
                // While SIPProvider reports no connection, the loop waits a second before each
                // entry and still attempts the send.
                if (!SIPProvider.isConnected) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ie) {
                        ie.printStackTrace();
                    }
                }
                Message message = copiedQueue.get(i);
                if (message.isSuccessful()) {
                    continue;
                }
                allDone = false;
                android.util.Log.i("alex", "alex pro processesing " + message.getMsgType() + " for " + message.getMsgContent() + " caller id " + message.getCallID());

                Message.MessageType sentType = message.getMsgType(); // a reply may change it while this sends
                    sipProvider.sendMessage(message);

                // After sending, the type decides whether the entry is done. Types that do not set
                // successful here are resent every pass until parseMessage marks them: IM_SEND,
                // IM_RECEIVE, group query, group leave and unhandled types.
                switch (sentType) {
                    case IM_RECEIVE:
                        android.util.Log.i("alex", "alex noob sending ok for " + message.getMsgContent() + " caller id " + message.getCallID());
                        break;
                    case IM_GROUP_SUBSCRIBE_RECV:
                        android.util.Log.i("alex", "alex noob sending ok for " + message.getMsgContent() + " caller id " + message.getCallID());
                        message.setSuccessful(true);
                        break;
                    case IM_GROUP_UPDATE_RECV:
                        // Group update callbacks fire here once, just before the entry is marked
                        // done, unless a reply already marked it.
                        if(!message.isSuccessful()&& message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE){
                            sipProvider.onGroupSubjectChanged(message);
                        }
                        if(!message.isSuccessful()&& message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD){
                            sipProvider.onGroupMembersAdded(message);
                        }
                        else if(!message.isSuccessful()&& message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE){
                            sipProvider.onGroupMembersRemoved(message);
                            android.util.Log.i("alex", "alex noob was here " + message.getCallID());
                        }

                        android.util.Log.i("alex", "alex noob sending ack for " + message.getMsgContent() + " caller id " + message.getCallID());
                        message.setSuccessful(true);
                        break;
                    case IM_SEND:
                        android.util.Log.i("alex", "alex noob sending " + message.getMsgContent() + " caller id " + message.getCallID());
                        break;
                    case IM_ACK_SEND:
                        android.util.Log.i("alex", "alex noob sending ack for " + message.getMsgContent() + " caller id " + message.getCallID());
                        message.setSuccessful(true);
                        break;
                    case IM_GROUP_QUERY_SEND:
                        android.util.Log.i("alex", "alex noob sending " + message.getMsgContent() + " caller id " + message.getCallID());
                        break;
                    case IM_GROUP_LEAVE_SEND:
                        android.util.Log.i("alex", "alex noob sending ack for " + message.getMsgContent() + " caller id " + message.getCallID());
                        break;
                    default:
                        break;
                }
            }

            try {
                // With nothing pending the worker sleeps indefinitely until enqueue or
                // stopProcessor interrupts it; otherwise it resends after 160 ms.
                if(allDone) Thread.sleep(Integer.MAX_VALUE);
                else Thread.sleep(160);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the thread only while it is still NEW; a Thread can be started only once, so after
     * stopProcessor this instance never runs again.
     */
    private synchronized void startProcessor() {
        if (!running && getState() == State.NEW) {
            running = true;
            start();
            android.util.Log.i("alex", "alex here startMessageProcessor");
        }
    }
    /**
     * Clears running before interrupting so the woken loop exits, waits for it to finish, then
     * saves the queue.
     */
    public final synchronized void stopProcessor() {
        if (running) {
            running = false;
            interrupt();
            try {
                join();
            } catch (InterruptedException ignored) {}
            saveQueue();
            android.util.Log.i("alex", "alex here stopMessageProcessor");
        }
    }
}
