import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Provides functionality to communicate between the Client and Server using HTTP,
 * and using HttpConnection.
 * Keeps the cookies received from each host.
 * Also provides serialization of the data.
 */
public final class CookieHttpClient implements Runnable {
    // Types of Serialized Classes:
    private static final Class byteClass = new Byte((byte) 0).getClass();
    /**
     * serialize compares exact classes, so a subclass of one of these, such as a Hashtable
     * subclass, falls to type 16.
     */
    private static final Class integerClass = new Integer(0).getClass();
    private static final Class longClass = new Long(0).getClass();
    private static final Class shortClass = new Short((short) 0).getClass();
    private static final Class booleanClass = new Boolean(false).getClass();
    private static final Class stringClass = (new String()).getClass();
    private static final Class byteArrayClass = (new Byte[0]).getClass();
    private static final Class integerArrayClass = (new Integer[0]).getClass();
    private static final Class longArrayClass = (new Long[0]).getClass();
    private static final Class shortArrayClass = (new Short[0]).getClass();
    private static final Class booleanArrayClass = (new Boolean[0]).getClass();
    private static final Class stringArrayClass = (new String[0]).getClass();
    private static final Class hashtableClass = (new Hashtable()).getClass();
    private static final Class vectorClass = (new Vector()).getClass();

    // Connections:
    private HttpConnection connection = null;
    private DataOutputStream outputStream = null;
    private DataInputStream inputStream = null;

    // HTTP-related info:
    private Hashtable response = null; // the payload containing response data from server
    private byte[] requestBody = null;  // the payload containing request data to send to server

    // State variables:
    private Thread worker; // thread currently doing IO-operation
    private int state;  // state of the connection: 0 connecting, 1 waiting for response, 2 done, 3 failed
    private long lastRequestTime; // time of the last request

    private String url;  // the URL to which to send request data
    private String host; // the host site for this request
    private String acceptLanguage; // the language support for the response

    /**
     * Static, so all instances share cookies; keyed by the host string exactly as passed to
     * startRequest.
     */
    private static Hashtable cookieJar = new Hashtable(); // all stored cookies for the different hosts
    private Hashtable cookies; // cookies for currently active site
    private String cookieHeader; // the Cookie header to send with the request

    public CookieHttpClient(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }

    /**
     * Starts a new connection with the supplied parameters.
     *
     * @param host            The server to which to send the request
     * @param servicePath     path for the service including service to request
     * @param postData        the data to send
     */
    public final void startRequest(String host, String servicePath, Hashtable postData) {
        state = 0;

        url = host + "/services/adapter" + servicePath;
        this.host = host;

        requestBody = null;
        // With null postData, or if serialization fails, run sends no body and sets none of the
        // headers, so Accept-Language and Cookie go out only with a POST.
        if (postData != null) {
            // create a byte[] from the data and add this to the request's payload
            requestBody = serialize(postData);
        }

        // check if we have any previous cookies for this host
        cookies = null;
        cookieHeader = null;
        // This is the table held in cookieJar, so storeCookies adds new cookies to it in place.
        cookies = (Hashtable) cookieJar.get(this.host);
        if (cookies != null) {
            // create the "Cookie" parameter and add it to the request header
            String cookieString = "";
            Enumeration keys = cookies.keys();
            while (keys.hasMoreElements()) {
                Object next = keys.nextElement();
                // Each pair ends in ';', e.g. {a=1, b=2} gives "a=1;b=2;" in enumeration order.
                cookieString = cookieString + (String) next + "=" + (String) cookies.get(next) + ";";
            }
            if (cookieString.length() > 0) {
                cookieHeader = cookieString;
            }
        } else {
            cookies = new Hashtable();
        }

        worker = new Thread(this);
        // The worker reads url, requestBody and cookieHeader, so they are all set before this
        // start.
        worker.start();

        // set the time of last request
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * @see Runnable#run()
     */
    public final void run() {
		// Nothing is open yet on failure, so the state is set without close.
		try {
			connection = (HttpConnection) Connector.open(url);
		} catch(Exception ex) {
			state = 3;
			return;
		}

        if (requestBody != null) {
            try {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Accept-Language",acceptLanguage);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Content-Length", ""+requestBody.length);
                if (cookieHeader != null) {
                    connection.setRequestProperty("Cookie", cookieHeader);
                }
                // send the payload to the server
                outputStream = connection.openDataOutputStream();
                // The output stream stays open until the response has been read.
                outputStream.write(requestBody);
               
            } catch (Exception e) {
                close();
				state = 3;
                return;
            }
        }

        try {
			// State 1 is set only once the body is written, so the timeout in getState does not
			// apply before that.
			state = 1;

            // wait for the payload from the server and store it
            inputStream = connection.openDataInputStream();
            // readTable blocks until the whole table arrives; a short or malformed response throws
            // and the request fails with state 3.
            response = readTable(inputStream);

			try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ex) {}

			outputStream = null;

			try {
                if (inputStream != null) {
					inputStream.close();
                }
            } catch (Exception ex) {}
			inputStream = null;
			// store any received cookies
            storeCookies();
			// storeCookies reads the header fields from the connection, so the connection is
			// closed only after it.
			try {
				// close the connection
                if (connection != null) {
					connection.close();
                }
            } catch (Exception ex) {}
			connection = null;
        } catch (InterruptedIOException iioe) {
            close();
			state = 3;
			return;
		} catch (Exception e) {
            close();
			state = 3;
			return;
        }
		// a worker given up by getState leaves its failed state
		if (worker == Thread.currentThread()) {
			state = 2;
		}
		return;
    }

    /**
     * Closes the streams and the connection that are still open.
     */
    private void close() {
        // Each close is tried on its own so one failure does not skip the others; the fields keep
        // their references.
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ex) {}
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ex) {}
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {}
    }

    /**
     * Serializes a hashtable with (String, Object) mappings into a byte[].
     *
     * @param data    the hashtable to serialize.
     * @return a byte[] containing the serialized data.
     */
    public static byte[] serialize(Hashtable data) {
        // create the output to use:
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        // Layout: version byte 1, int count, then for each entry a UTF key, a type byte and its
        // payload.
        DataOutputStream output = new DataOutputStream(byteOutput);
        try {
            output.writeByte(1);    // serialization version
            output.writeInt(data.size());  // number of elements
            Object o;
            String s;
            Enumeration e;
            e = data.keys();
            byte[] buffer;
            while (e.hasMoreElements()) {
                s = (String) e.nextElement();

                output.writeUTF(s);
                // writing the object:
                o = data.get(s);
                int oType = 0;
                Class oClass = o.getClass();
                if (oClass.equals(byteClass)) {
                    oType = 1;
                } else if (oClass.equals(integerClass)) {
                    oType = 2;
                } else if (oClass.equals(longClass)) {
                    oType = 3;
                } else if (oClass.equals(shortClass)) {
                    oType = 4;
                } else if (oClass.equals(booleanClass)) {
                    oType = 5;
                } else if (oClass.equals(stringClass)) {
                    oType = 6;
                } else if (oClass.equals(byteArrayClass)) {
                    oType = 7;
                } else if (oClass.equals(integerArrayClass)) {
                    oType = 8;
                } else if (oClass.equals(longArrayClass)) {
                    oType = 9;
                } else if (oClass.equals(shortArrayClass)) {
                    oType = 10;
                } else if (oClass.equals(booleanArrayClass)) {
                    oType = 11;
                } else if (oClass.equals(stringArrayClass)) {
                    oType = 12;
                } else if (oClass.equals(hashtableClass)) {
                    oType = 14;
                } else if (oClass.equals(vectorClass)) {
                    oType = 15;
                } else {
                    // Type 16 writes no payload and readTable stores nothing for it, so such
                    // entries are dropped on the round trip while still counted in the size.
                    oType = 16; // "all other stuff"
                }
                output.writeByte(oType);
                switch (oType) {
                    case 1:    //		byteClass
                        output.writeByte(((Byte) o).byteValue());
                        break;
                    case 2:    //		integerClass
                        output.writeInt(((Integer) o).intValue());
                        break;
                    case 3:    //		longClass
                        output.writeLong(((Long) o).longValue());
                        break;
                    case 4:    //		shortClass
                        output.writeShort(((Short) o).shortValue());
                        break;
                    case 5:    //	booleanClass
                        output.writeBoolean(((Boolean) o).booleanValue());
                        break;
                    case 6:    //	stringClass
                        if (o == null) {
                            output.writeUTF("");
                        } else {
                            output.writeUTF((String) o);
                        }
                        break;
                    case 7:    //	byteArrayClass
                        Byte[] bytes = (Byte[]) o;
                        output.writeInt(bytes.length);
                        for (int i = 0; i < bytes.length; i++) {
                            output.writeByte(bytes[i].byteValue());
                        }
                        break;
                    case 8:    //	integerArrayClass
                        Integer[] ints = (Integer[]) o;
                        output.writeInt(ints.length);
                        for (int i = 0; i < ints.length; i++) {
                            output.writeInt(ints[i].intValue());
                        }
                        break;
                    case 9:    //	longArrayClass
                        Long[] longs = (Long[]) o;
                        output.writeInt(longs.length);
                        for (int i = 0; i < longs.length; i++) {
                            output.writeLong(longs[i].longValue());
                        }
                        break;
                    case 10:   //	shortArrayClass
                        Short[] shorts = (Short[]) o;
                        output.writeInt(shorts.length);
                        for (int i = 0; i < shorts.length; i++) {
                            output.writeShort(shorts[i].shortValue());
                        }
                        break;
                    case 11:   //	booleanArrayClass
                        Boolean[] booleans = (Boolean[]) o;
                        output.writeInt(booleans.length);
                        for (int i = 0; i < booleans.length; i++) {
                            output.writeBoolean(booleans[i].booleanValue());
                        }
                        break;
                    case 12:   //	stringArrayClass
                        String[] strings = (String[]) o;
                        output.writeInt(strings.length);
                        for (int i = 0; i < strings.length; i++) {
                            output.writeUTF(strings[i]);
                        }
                        break;
                    case 14:    //		hashtableClass
                        Hashtable ht = (Hashtable) o;
                        // A nested table goes as a length-prefixed block so the reader can cut it
                        // out; if the nested call returns null, reading its length throws and the
                        // whole result is null.
                        buffer = serialize(ht);
                        output.writeInt(buffer.length);
                        for (int i = 0; i < buffer.length; i++) {
                            output.writeByte(buffer[i]);
                        }
                        break;
                    case 15:   //	vectorClass
                        Vector vector = (Vector) o;
                        output.writeInt(vector.size());
                        for (int i = 0; i < vector.size(); i++) {
                            // Vector elements must be Hashtables; each goes as its own
                            // length-prefixed block.
                            Hashtable element = (Hashtable) vector.elementAt(i);
                            buffer = serialize(element);
                            output.writeInt(buffer.length);
                            for (int j = 0; j < buffer.length; j++) {
                                output.writeByte(buffer[j]);
                            }
                        }
                        break;
                    case 16:   //	all other types: no payload
                        break;

                    default:   //	all others:
                        break;
                }
            }
            output.close();
        } catch (Exception ioe) {
            // Any failure, such as a non-String key, a Vector element that isn't a Hashtable or a
            // string over 65535 UTF bytes, yields null; startRequest then sends no body.
            ioe.printStackTrace();
            return null;
        }
        return byteOutput.toByteArray();
    }

    /**
     * Deserializes a hashtable with (String, Object) mappings from a byte[].
     *
     * @param data    the hashtable data to deserialize.
     * @return a Hashtable containing the deserialized data.
     * @throws IOException if the data ends early or is malformed.
     */
    public static Hashtable deserialize(byte[] data) throws IOException {

        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);

        DataInputStream input = new DataInputStream(byteInput);

        return readTable(input);
    }

    private static Hashtable readTable(DataInputStream input) throws IOException {

        Hashtable data = new Hashtable();
        try {
            // the reads wait for the data, and throw if it ends early
            // read the serialization version:
            int serializationVersion = input.readByte();

            // read how many elements that follow:
            int count = input.readInt();
            // A count of zero or less gives an empty table; the version byte is read but its value
            // is not checked.
            for (int i = 0; i < count; i++) {
                // read the String:
                String key = input.readUTF();
                // the Object:
                Object value = null;
                // read the type of the element:
                int oType = input.readByte();
                switch (oType) {
                    case 1:    // byteClass
                        value = new Byte(input.readByte());
                        break;
                    case 2:    // integerClass
                        value = new Integer(input.readInt());
                        break;
                    case 3:    // longClass
                        value = new Long(input.readLong());
                        break;
                    case 4:    // shortClass
                        value = new Short(input.readShort());
                        break;
                    case 5:    // booleanClass
                        value = new Boolean(input.readBoolean());
                        break;
                    case 6:   // stringClass
                        value = input.readUTF();
                        break;
                    case 7:   // byteArrayClass
                        Byte[] bytes = new Byte[input.readInt()];
                        for (int j = 0; j < bytes.length; j++) {
                            bytes[j] = new Byte(input.readByte());
                        }
                        value = bytes;
                        break;
                    case 8:   // integerArrayClass
                        Integer[] ints = new Integer[input.readInt()];
                        for (int j = 0; j < ints.length; j++) {
                            ints[j] = new Integer(input.readInt());
                        }
                        value = ints;
                        break;
                    case 9:   // longArrayClass
                        Long[] longs = new Long[input.readInt()];
                        for (int j = 0; j < longs.length; j++) {
                            longs[j] = new Long(input.readLong());
                        }
                        value = longs;
                        break;
                    case 10:   //  shortArrayClass
                        Short[] shorts = new Short[input.readInt()];
                        for (int j = 0; j < shorts.length; j++) {
                            shorts[j] = new Short(input.readShort());
                        }
                        value = shorts;
                        break;
                    case 11:   //  booleanArrayClass
                        Boolean[] booleans = new Boolean[input.readInt()];
                        for (int j = 0; j < booleans.length; j++) {
                            booleans[j] = new Boolean(input.readBoolean());
                        }
                        value = booleans;
                        break;
                    case 12:   //  stringArrayClass
                        String[] strings = new String[input.readInt()];
                        for (int j = 0; j < strings.length; j++) {
                            strings[j] = input.readUTF();
                        }
                        value = strings;
                        break;
                    case 14:  // hashtableClass
                        // The nested table is parsed from its own block; extra bytes in it are
                        // ignored and too few throw.
                        byte[] tableBytes = new byte[input.readInt()];
                        for (int j = 0; j < tableBytes.length; j++) {
                            tableBytes[j] = input.readByte();
                        }
                        ByteArrayInputStream byteInput = new ByteArrayInputStream(tableBytes);
                        DataInputStream dataInput = new DataInputStream(byteInput);
                        value = readTable(dataInput);
                        break;
                    case 15:  // vectorClass - contains Hashtable elements
                        int noElements = input.readInt();
                        value = new Vector();
                        for (int j = 0; j < noElements; j++) {
                            byte[] elementBytes = new byte[input.readInt()];
                            for (int k = 0; k < elementBytes.length; k++) {
                                elementBytes[k] = input.readByte();
                            }
                            ByteArrayInputStream byteIn = new ByteArrayInputStream(elementBytes);
                            DataInputStream dataIn = new DataInputStream(byteIn);
                            ((Vector) value).addElement(readTable(dataIn));
                        }

                        break;
                    case 16:  // ...other types, no payload...

                        break;
                    default:   // ...other not implemented...

                        break;
                }
                // Codes 16 and unknown codes read no payload and add no entry.
                if (value != null) {
                    data.put(key, value);
                }
            }
        } catch (Exception e) {
            // Every failure, including runtime ones such as a negative array length, is reported
            // as IOException carrying the original's text.
            throw new IOException(e.toString());
        }
        return data;
    }

    /**
     * Stores the received cookies from the server.
     */
    private void storeCookies() {
        int i = 0;
        try {
            // If index 0 has no key, start at 1; the loop stops at the first null key and would
            // otherwise end at once.
            if (connection.getHeaderFieldKey(0) == null) {
                i++;
            }
            while (connection.getHeaderFieldKey(i) != null) {
                String key = connection.getHeaderFieldKey(i);
                String value = connection.getHeaderField(i);
                // Header names are matched case-insensitively; a repeated name overwrites the
                // older value.
                if (key.toLowerCase().equals("set-cookie")) {
                    // Only the name=value part before the first ';' is kept and attributes are
                    // dropped. E.g. "sid=ab; Path=/" stores sid -> ab, and "a=b=c" stores a ->
                    // b=c.
                    int variableEndIndex = value.indexOf(";");
                    if (variableEndIndex == -1) {
                        variableEndIndex = value.length();
                    }
                    String cookie = value.substring(0, variableEndIndex);
                    int separatorIndex = cookie.indexOf("=");
                    if (separatorIndex != -1) {
                        cookies.put(cookie.substring(0, separatorIndex), cookie.substring(separatorIndex + 1));
                    }
                }
                i++;
            }
            // Only a non-empty table is stored; a table taken from the jar is put back under the
            // same host.
            if (cookies.size() > 0) {
                cookieJar.put(this.host, cookies);
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * Returns the payload from the response, if finished and successful.
     *
     * @return the response or null if not ready or failed.
     */
    public final Hashtable getResponse() {
        // The response is returned only after success; after a failure or timeout it stays hidden
        // even if set.
        if (state == 2) {
            return response;
        } else {
            return null;
        }
    }

    /**
     * Returns the state of the connection.
     *
     * @return 0 connecting, 1 waiting for response, 2 done or 3 failed.
     */
    public final int getState() {
        // The limit is checked only when a caller polls and only in state 1, but it counts from
        // startRequest, so connecting and sending use up part of the 120 seconds.
        if (state == 1) {
            // evaluate time waiting for response.
            long timeWaiting = System.currentTimeMillis() - lastRequestTime;
            // if waiting > 120 secs abort request
            if (timeWaiting > 120000) {
                // Clearing worker before setting state 3 makes run skip its final state 2, so a
                // timed-out request stays failed even if the response arrives later.
                worker = null;
                state = 3;
                // Closing from the polling thread may make the worker's blocked read fail; its
                // catch then sets state 3, which agrees with the state set here.
                close();
            }
        }
        return state;
    }

}
