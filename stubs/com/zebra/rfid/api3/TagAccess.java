// Stands in for the Zebra RFID API3 TagAccess: writes a bank of a tag in sim.SimulatedField.
package com.zebra.rfid.api3;

import sim.SimulatedField;

/**
 * Writes hex data into a bank of a SimulatedField tag, with offset and length counted in words of
 * four hex digits.
 */
public class TagAccess {
    private final RFIDReader reader;

    public TagAccess() {
        this(null);
    }

    TagAccess(RFIDReader reader) {
        this.reader = reader;
    }

    /** Writes the data into the addressed tag's bank; a tag that is not in the field fails. */
    public void writeWait(String tagId, WriteAccessParams params, Object accessFilter, Object antennaInfo) {
        // The access filter, antenna info and access password are ignored here, so any tag in the
        // field can be written.
        reader.check();
        String data = params.getWriteData();
        if (params.getMemoryBank() == null || data == null || !data.matches("[0-9A-Fa-f]*")
                || data.length() != params.getWriteDataLength() * 4 || params.getOffset() < 0) {
            throw new InvalidUsageException("Invalid write parameters");
        }
        SimulatedField.Tag tag = SimulatedField.find(tagId);
        if (tag == null) throw new OperationFailureException("TAG_NOT_FOUND", "No tag " + tagId + " in the field");
        synchronized (tag) {
            StringBuilder bank = new StringBuilder(tag.banks.getOrDefault(params.getMemoryBank().bank, ""));
            int from = params.getOffset() * 4;
            while (bank.length() < from + data.length()) bank.append('0');
            bank.replace(from, from + data.length(), data.toUpperCase());
            tag.banks.put(params.getMemoryBank().bank, bank.toString());
        }
    }

    public class WriteAccessParams {
        private MEMORY_BANK memoryBank;
        private int offset;
        private String writeData;
        private int writeDataLength;
        private long accessPassword;

        public MEMORY_BANK getMemoryBank() {
            return memoryBank;
        }

        public void setMemoryBank(MEMORY_BANK memoryBank) {
            this.memoryBank = memoryBank;
        }

        public int getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public String getWriteData() {
            return writeData;
        }

        public void setWriteData(String writeData) {
            this.writeData = writeData;
        }

        public int getWriteDataLength() {
            return writeDataLength;
        }

        public void setWriteDataLength(int writeDataLength) {
            this.writeDataLength = writeDataLength;
        }

        public long getAccessPassword() {
            return accessPassword;
        }

        public void setAccessPassword(long accessPassword) {
            this.accessPassword = accessPassword;
        }
    }
}
