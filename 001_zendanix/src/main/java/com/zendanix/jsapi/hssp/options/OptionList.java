package com.zendanix.jsapi.hssp.options;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.HSSPDriver;
import com.zendanix.jsapi.util.StreamException;
import com.zendanix.jsapi.util.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * <p/>
 * Title: OptionList
 * </p>
 * <p/>
 * Description: This class models the option list data element used in a HSSP
 * message header.
 * </p>
 */
public class OptionList implements Cloneable, Streamable, Serializable {
    // The list of options
    private Vector list = new Vector();
    // The total length in bytes of the options in list
    private int length;

    // Streamable state information
    private transient int readState;
    private transient int writeState;
    static final long serialVersionUID = -5286305130891894977L;

    /**
     * Adds an option to this list of options. Updates the total length of this
     * list.
     *
     * @param option
     *            The option to add to the list.
     */
    public void addOption(Option option) {
        // Deleting first keeps at most one option per type among those added here. The removed
        // option's length is subtracted before the new one's is added, so the total stays the sum
        // of the options.
        synchronized (list) {
            deleteOption(option.getType());
            this.list.addElement(option);
            this.length += option.getLength();
        }
    }

    public Object clone() {
        OptionList rval = null;
        try {
            synchronized (this.list) {
                // super.clone copies length and the state fields. The Vector is replaced so the
                // clone shares no list with this one.
                rval = (OptionList) super.clone();
                rval.list = new Vector();
                for (int i = 0; i < this.list.size(); i++) {
                    // Each element goes through Option.clone, so the copies come back as their
                    // classified subclasses where the type allows it.
                    rval.list.add(i, ((Option) this.list.get(i)).clone());
                }
                return rval;
            }
        } catch (CloneNotSupportedException cnse) {
        }
        return rval;
    }

    /**
     * @param o
     *            Another OptionList object to compare with this for equality.
     *
     * @return Whether the argument is equal to this, i.e., both vectors have
     *         equal elements in the same order and both lengths are equal.
     */
    public boolean equals(Object o) {
        boolean rval = false;
        if (o instanceof OptionList) {
            // cast to an option list
            OptionList optionList = (OptionList) o;

            // compare the options and the length
            rval = ((this.list.equals(optionList.list)) && (this.length == optionList.length));
        }
        return rval;
    }

    /**
     * Returns a hash code value for the object.
     *
     * @return An integer that has probabilistic correspondence to the contents
     *         of the object.
     */
    public int hashCode() {
        int rval = 0;

        // exclusive OR the vector
        rval ^= this.list.hashCode();
        // and the length
        rval ^= (16909320 * this.length);

        return rval;
    }

    /**
     * Deletes an option from this list of options update the total length of
     * this list. Only the first option of the given type is deleted.
     *
     * @param type
     *            The type of the option to delete.
     */
    public void deleteOption(int type) {
        synchronized (list) {
            // Only the first match is removed. Lists filled from a stream are not deduplicated and
            // may hold several options of one type.
            for (int i = 0; i < this.list.size(); i++) {
                Option opt = (Option) this.list.elementAt(i);
                if (opt.getType() == type) {
                    this.length -= opt.getLength();
                    this.list.removeElementAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Delete an option from this list at the specified index. Update the total
     * length of this list.
     *
     * @param index
     *            The index of the option to delete.
     */
    public void deleteOptionAt(int index) {
        synchronized (list) {
            // A bad index throws from elementAt before length is touched, so the total stays
            // consistent.
            Option opt = (Option) this.list.elementAt(index);
            this.length -= opt.getLength();
            this.list.removeElementAt(index);
        }
    }

    /**
     * Returns the first option of the specified type. If no option of the given
     * type exists in this list, then null is returned
     *
     * @param type
     *            of Option desired
     * @return Option of the given type if it exists in this list, null otherwise
     */
    public Option getOption(int type) {
        Option rval = null;

        synchronized (list) {
            for (int i = 0; rval == null && i < this.list.size(); i++) {
                Option opt = (Option) this.list.elementAt(i);
                if (opt.getType() == type) {
                    rval = opt;
                }
            }
        }
        return rval;
    }

    /**
     * Get the option at the specified index of this list.
     *
     * @param index
     *            The index to get the option from.
     * @return The option at the specified index of this list.
     */
    public Option getOptionAt(int index) {
        // This and getOptionCount do not take the list lock, so an index obtained from one may be
        // stale by the time the other is called.
        return (Option) this.list.elementAt(index);
    }

    /**
     * Get the number of options in this list.
     *
     * @return the number of options in this list
     */
    public int getOptionCount() {
        return this.list.size();
    }

    /**
     * Returns the length in bytes of this OptionList.
     *
     * @return the length in bytes of this OptionList.
     */
    public int length() {
        return (this.length);
    }

    /**
     * Reads the OptionList from the specified InputStream. Will block until all
     * reading is complete.
     *
     * @throws IOException
     *             when there is an error accessing the stream
     * @throws SABREException
     *             when an error reading the stream.
     * @param is The InputStream to read from.
     */
    public void readOn(InputStream is) throws IOException, SABREException {
        synchronized (list) {
            // Need to reset the OptionList before reading otherwise an over
            // flow exception may occur
            // when adding this option.
            initWrite();
            // Reading stops as soon as length bytes have been consumed, leaving any further bytes
            // in the stream for the caller. length must be set with setLength before this call.
            int read = 0;
            while (!isWriteComplete() && (read = is.read()) != -1) {
                write((byte) read);
                if (isWriteComplete())
                    break;
            }
            if (!isWriteComplete())
                throw new IOException(
                    HSSPDriver.getResourceString("EOF_READING_OPTIONLIST"));
        }
    }

    /**
     * Sets the length member variable of this OptionList.
     *
     * @param length
     *            Sets the total length of this option list.
     */
    public void setLength(int length) {
        synchronized (list) {
            // length is not recomputed from the list. It is the exact number of bytes that write
            // and readOn will accept before the list counts as complete.
            this.length = length;
        }
    }

    /**
     * Returns a string representation of the object
     *
     * @return A string representation of the object.
     */
    public String toString() {
        StringBuffer rval = new StringBuffer();

        rval.append("OptionList[length=");
        rval.append(length());

        rval.append(",list=");
        rval.append(list);

        rval.append("]");

        return rval.toString();
    }

    /**
     * Copies the OptionList to the OutputStream. Handles the blocking while
     * reading from this option.
     *
     * @throws IOException
     *             When there is a problem accessing the stream.
     * @param os
     *            The OutputStream to write to.
     */
    public void writeOn(OutputStream os) throws IOException {
        try {
            synchronized (list) {
                // The whole list is serialized under the lock, so options cannot be added or
                // removed mid-stream.
                initRead();
                while (!isReadComplete()) {
                    int b = ((int) read()) & 0xFF;
                    os.write(b);
                }
            }
        } catch (StreamException se) {
            throw new IOException(se.getMessage());
        }
    }

    /**
     * Reads data stored in this OptionList. Iterates through the list one
     * element at a time; each Streamable is responsible for seeing that all of
     * its data is read before its isReadComplete returns true. By reading this
     * way everything will be read in the order it was added.
     *
     * @throws StreamException
     *             when one of the elements of this cannot be read, or when
     *             all of the options have already been read.
     * @return a byte containing the value of this data in this stream.
     */
    public byte read() throws StreamException {
        byte rval = 0;
        synchronized (list) {
            // readState counts whole options, not bytes; it advances only when the current option
            // reports its read complete.
            if (this.readState >= this.list.size()) {
                throw new StreamException(
                    HSSPDriver.getResourceString("OPTIONLIST_EMPTY"));
            }

            Streamable option = (Streamable) this.list.elementAt(this.readState);
            rval = option.read();
            // when the option being read is done go to forward to read the next
            // one in.
            if (option.isReadComplete())
                this.readState++;
        }
        return rval;
    }

    /**
     * Writes the next byte of this option list. Completed options are replaced
     * in the list by their classified subclass. Use
     * {@link #isWriteComplete isWriteComplete} to find out whether all options
     * have been written, or use the {@link #readOn readOn} method instead.
     *
     * @see #readOn(InputStream)
     * @param b
     *            The byte to write.
     * @throws StreamException
     *             When all required option data has already been written, or
     *             when this streamable is invalid for other reasons depending on
     *             the implementation.
     */
    public void write(byte b) throws StreamException {
        synchronized (list) {
            // writeState counts bytes, unlike readState. A byte beyond length is rejected.
            if (this.writeState >= this.length) {
                throw new StreamException(
                    HSSPDriver.getResourceString("OPTIONLIST_FULL"));
            }

            // If this is the first element, or if the previous element in the
            // list is done, create a new empty Option and add it to the list.
            Option option = null;
            // An incomplete last element is an option still being assembled, so the byte goes to
            // it rather than to a new option.
            if (this.list.size() > 0)
                option = (Option) this.list.lastElement();
            if (option == null || option.isWriteComplete()) {
                option = new Option();
                this.list.addElement(option);
            }
            option.write(b);

            // If the option is complete, then classify it and swap it in the
            // list with the one just created.
            boolean isComplete = option.isWriteComplete();
            if (isComplete) {
                try {
                    // The raw Option is swapped for its classified subclass. A subclass rejecting
                    // the bytes aborts the whole write.
                    option = option.getClassifiedOption();
                    this.list.setElementAt(option, this.list.size() - 1);
                    option = null; // discard it
                } catch (SABREException se) {
                    throw new StreamException(
                        HSSPDriver.getResourceString("ERROR_CONSTRUCT_OPTION_SUBCLASS"),
                        se);
                }
            }

            // Increment the write state variable.
            this.writeState++;

            // If we've written everything in the list and we have a read in
            // progress (i.e. the last Option in the list is not complete),
            // then we've a synchronization error.
            if (isWriteComplete() && !isComplete) {
                // Remove it from the list and discard it.
                this.list.removeElementAt(this.list.size() - 1);
                throw new StreamException(
                    HSSPDriver.getResourceString("TRUNCATED_FINAL_OPTION"));
            }
        }
    }

    /**
     * Sets a list of bytes to the list of options.
     *
     * @param bytes byte[]
     * @throws StreamException
     *             StreamException
     */
    public void write(byte[] bytes) throws StreamException {
        synchronized (list) {
            int offset = 0;
            boolean isComplete;
            do {
                // This return is the normal exit, taken once offset has covered length bytes.
                if (offset >= this.length) {
                    return;
                }

                // If this is the first element, or if the previous element in
                // the
                // list is done, create a new empty Option and add it to the
                // list.
                Option option = null;
                if (this.list.size() > 0)
                    option = (Option) this.list.lastElement();
                if (option == null || option.isWriteComplete()) {
                    option = new Option();
                    this.list.addElement(option);
                }

                // This write takes a whole option at once from its type and length bytes. Its
                // total length, header included, then advances both offset and writeState; for
                // example, a length byte of 12 moves them 12 bytes on.
                option.write(bytes, offset);
                offset += option.getLength();
                this.writeState += option.getLength();

                // If the option is complete, then classify it and swap it in
                // the
                // list with the one just created.
                isComplete = option.isWriteComplete();
                if (isComplete) {
                    try {
                        option = option.getClassifiedOption();
                        this.list.setElementAt(option, this.list.size() - 1);
                        option = null; // discard it
                    } catch (SABREException se) {
                        throw new StreamException(
                            HSSPDriver.getResourceString("ERROR_CONSTRUCT_OPTION_SUBCLASS"),
                            se);
                    }
                }

                // If we've written everything in the list and we have a read in
                // progress (i.e. the last Option in the list is not complete),
                // then we've a synchronization error.
            } while (!isWriteComplete() || isComplete);

            // Remove it from the list and discard it.
            this.list.removeElementAt(this.list.size() - 1);
            throw new StreamException(
                HSSPDriver.getResourceString("TRUNCATED_FINAL_OPTION"));
        }
    }

    /**
     * Initialize the read state of this object to its beginning.
     */
    public void initRead() {
        synchronized (list) {
            for (int i = 0; i < this.list.size(); i++) {
                Streamable opt = (Streamable) this.list.elementAt(i);
                opt.initRead();
            }

            this.readState = 0;
        }
    }

    /**
     * Initialize the write state of this object to begin reading on the next
     * write call. Empties the list.
     */
    public void initWrite() {
        synchronized (list) {
            // length is kept, so the next read consumes the same number of bytes as the last one.
            this.list.removeAllElements();
            this.writeState = 0;
        }
    }

    /**
     * Determines whether reading of this object is complete.
     *
     * @return Whether reading of this object is complete. This will be true
     *         only if the read state equals the size of the list. Empty option
     *         lists are always considered complete.
     */
    public boolean isReadComplete() {
        synchronized (list) {
            // An empty list with readState 0 counts as already read.
            return this.readState == this.list.size();
        }
    }

    /**
     * Determines whether writing of this object is complete.
     *
     * @return Whether writing of this object is complete.
     */
    public boolean isWriteComplete() {
        synchronized (list) {
            return this.writeState == this.length;
        }
    }
}
