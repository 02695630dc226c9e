package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.util.ByteBuffer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is used to marshal the parameters to an RPC method call and 
 * send over a tcp/ip socket to a SABSERV process.  Marshalling of parameters involves
 * each of the parameters to the method being marshalled into a byte buffer that is sent over the 
 * socket.
 */
class CSAPIRPCMarshal extends CSAPIRPC {
    /**
     * Only the stream constructor sets outputStream, dataBuffer and a non-null paramList. addParam
     * and sendMethod need an instance built that way.
     */
    private DataOutputStream outputStream;
    private ByteBuffer dataBuffer;
    private Vector paramList;
    private int packetLength;
    
    /**
     * This constructor is used by client classes that will marshal RPCs 
     * @param outStream
     */
    CSAPIRPCMarshal(DataOutputStream outStream) {
        this();
        // Runs after this(), which had set paramList to null.
        paramList = new Vector(5);
        dataBuffer = new ByteBuffer(512);
        outputStream = outStream;
    }
    
    /**
     * Internal constructor 
     */
    CSAPIRPCMarshal() {
        super();
        paramList = null;
        packetLength = 0;
    }

    /**
     * This method is used to add a string parameter to the parameter list 
     * @param paramValue
     */
    void addParam(String paramValue) {
        CSAPIString stringParam = new CSAPIString(paramValue);
        paramList.addElement(stringParam);
    }

    /**
     * This method is used to add a boolean parameter to the parameter list 
     * @param paramValue
     */
    void addParam(boolean paramValue) {
        CSAPIBool boolParam = new CSAPIBool(paramValue);
        paramList.addElement(boolParam);
    }

    /**
     * This method is used to add a binary parameter to the parameter list.
     * @param param
     */
    void addParam(ByteBuffer param) {
        CSAPIBinary binaryParam = new CSAPIBinary(param);
        paramList.addElement(binaryParam);
    }

    /**
     * This method is used to add an integer parameter.
     * @param paramValue
     */
    void addParam(int paramValue) {
        CSAPIInt intParam = new CSAPIInt(paramValue);
        paramList.addElement(intParam);
    }

    /**
     * This method is used to add a short parameter to the parameter list 
     * @param paramValue
     */
    void addParam(short paramValue) {
        CSAPIShort shortParam = new CSAPIShort(paramValue);
        paramList.addElement(shortParam);
    }

    /**
     * This method is used to add an unsigned short parameter to the parameter
     * list.  An unsigned short is a 2 byte integer.  
     * @param paramValue
     */
    void addUnSignedShortParam(short paramValue) {
        CSAPIUnSignedShort unsignedShortParam = new CSAPIUnSignedShort(paramValue);
        paramList.addElement(unsignedShortParam);
    }

    /**
     * This method is used to fully instantiate a marshalled method into a byte
     * buffer and then send the byte buffer over the socket.
     * To marshall the byte stream, the protocol version, the packet length and
     * the method id are sent.  These are followed by each parameter's type,
     * length and data.  
     * @param methodId
     * @throws IOException
     */
    void sendMethod(int methodId) throws IOException {
        // Parameters are written in the order they were added. That order should follow the type
        // list for methodId in the params table.
        CSAPIType param;
        Enumeration e;
        
        packetLength = 0;
        
        // construct the header - protocol version ID, length and method id  
        dataBuffer.append(ntohl(CSAPIRPC_PROTOCOL_VERSION));
        // Writes zero as a placeholder, later overwritten at offset 4 with the real total. This
        // assumes dataBuffer is empty on entry, so the length field starts at byte 4.
        dataBuffer.append(ntohl(packetLength));
        dataBuffer.append(ntohl(methodId));
        packetLength += CSAPIRPC_PROTOCOL_HEADER_LENGTH;
        
        // add each data item that represents a parameter to the data buffer
        e = paramList.elements();
        while(e.hasMoreElements()) {
            param = (CSAPIType)e.nextElement();
            // The total is the 12 header bytes plus each typeLength(), so every typeLength() must
            // match what its appendToBuffer writes. For example, a bool and a 10-byte binary give
            // 12 + (typeIdLength + 4) + (typeIdLength + 14).
            packetLength += param.typeLength();
            param.appendToBuffer(dataBuffer);
        }
        
        // set up packet length with true size 
        dataBuffer.setIntAt(4, ntohl(packetLength));
        
        // write the data over the socket
        dataBuffer.writeOn(outputStream);
    }
}
