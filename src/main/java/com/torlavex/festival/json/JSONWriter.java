package com.torlavex.festival.json;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;
import java.io.Writer;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides three different modes in which a user can write JSON.
 * 
 * Streamed
 * Modelled
 * Raw
 * 
 * Streamed mode writes each structure directly to the underlying writer as the collected
 * tokens are processed, skipping tokens that were already output by an earlier flush.
 * 
 * Modelled mode builds the whole output in memory and writes it on flush. In this mode
 * flush may only be called once.
 * 
 * Raw mode only passes text given to writeRaw through to the underlying writer.
 *
 */
public class JSONWriter {
    
    /**
     * Markers queued in the entry list: object start, object end, array start, array end.
     */
    public static enum ControlToken {
        OS, OE, AS, AE
    }
    
    /**
     * Punctuation emitted around structures; SEMI_COLON is the key/value separator ":".
     */
    protected static enum JSONOutputToken {
        
        OPEN_CURLY("{"), CLOSE_CURLY("}"), OPEN_SQUARE("["), CLOSE_SQUARE("]"), SEMI_COLON(":"), COMMA(",");
        
        private String token = null;
        
        JSONOutputToken(String token){
            this.token = token;
        }
        
        public String getToken(){
            return token;
        }
    
    }
    /** Output mode of the writer. */
    public static enum Mode {
        /**
         * MODEL Mode builds the output in memory and writes it on flush.
         */
        MODEL, 
        
        /**
         * STREAM Mode writes structures directly to the underlying writer.
         */
        STREAM, 
        
        /**
         * RAW output mode.
         */
        RAW
    };

    /** Current output mode */
    private final Mode currentMode;
    
    /** Underlying writer that output will end up on */
    private final Writer writer;
    
    /** Entries that have been collected so far */
    private final List<Object> flotsam = new ArrayList<Object>();

    /** True while validate() processes the collected entries */
    private boolean validating = false;

    /** Used during validation to ensure that output structures do not bleed instance resources.*/
    private StringBuffer validatingBuffer = new StringBuffer(); 
    
    /**
     * Only read for the indent of debug log lines; nothing in this class changes it, so the indent
     * is always a single space.
     */
    private int depth = 0;

    /**
     * Read position in the entry list while the tokens are processed; processStack resets it to 0
     * on every pass.
     */
    private int lastToken = 0;

    /**
     * Count of entries already written by an earlier flush; in STREAM mode output is suppressed
     * until processing passes this position.
     */
    private int flushedToToken = 0;

    /**
     * Shared comma state for streamed structures: true after a value or a closed structure, so the
     * next sibling is preceded by ",".
     */
    private boolean hasPredecessor = false;

    /**
     * Only checked in MODEL mode, to reject a second flush.
     */
    private boolean flushed = false;
    
    /**
     * Constructs a writer with a user specified writer and output mode.
     * 
     * @param mode
     *            MODEL, STREAM or RAW.
     * @param writer
     *            writer to output to.
     */
    
    public JSONWriter(Mode mode, Writer writer) {
        this.currentMode = mode;
        this.writer = writer;
    }

    /**
     * Discards the entries collected since the last flush.
     *
     */
    public void reset() {
        // Number of entries collected after the last flush; only those are removed, so output
        // already streamed stays consistent with the list.
        int to = flotsam.size() - flushedToToken;
        for (int i = 0; i < to; ++i) {
            flotsam.remove(flotsam.size() - 1);
        }
        // Moves the read position back by the same count so it does not point past the shortened
        // list.
        lastToken-=to;
    }
    
    /**
     * Starts an array type structure.
     *
     */
    public JSONWriter array() {
        flotsam.add(ControlToken.AS);
        return this;
    }

    /**
     * Starts an object type structure.
     *
     */
    public JSONWriter object() {
        flotsam.add(ControlToken.OS);
        return this;
    }
    
    /**
     * Ends an array type structure.
     *
     */
    public void endArray() {
        flotsam.add(ControlToken.AE);
    }
    
    /**
     * Ends an object type structure.
     *
     */
    public void endObject() {
        flotsam.add(ControlToken.OE);
    }

    /**
     * Outputs a literal string as a key for an object type structure.
     * @param key the key.
     * @return self instance of this writer
     */
    public JSONWriter key(String key) {
        flotsam.add(escape(key));
        return this;
    }

    /**
     * Outputs a literal string as a key for an object type structure.
     * @param key the key.
     * @return self instance of this writer
     */
    public JSONWriter key(JSONVocabulary key) {
        flotsam.add(escape(key.getToken()));
        return this;
    }
    
    /**
     * Queues two entries, key then value; the consumer pairs them purely by position, so keys and
     * values must alternate inside an object.
     */
    public JSONWriter keyValue(String key, String value){
        flotsam.add(escape(key));
        flotsam.add(escape(value));
        return this;
    }

    public JSONWriter keyValue(JSONVocabulary key, String value){
        flotsam.add(escape(key.getToken()));
        flotsam.add(escape(value));
        return this;
    }

    public JSONWriter keyValue(String key, int value){
        flotsam.add(escape(key));
        flotsam.add(Integer.toString(value));
        return this;
    }

    public JSONWriter keyValue(JSONVocabulary key, int value){
        flotsam.add(escape(key.getToken()));
        flotsam.add(Integer.toString(value));
        return this;
    }

    public JSONWriter keyValue(String key, double value) {
        flotsam.add(escape(key));
        flotsam.add(Double.toString(value));
        return this;
    }

    public JSONWriter keyValue(JSONVocabulary key, double value) {
        flotsam.add(escape(key.getToken()));
        flotsam.add(Double.toString(value));
        return this;
    }

    public JSONWriter keyValue(JSONVocabulary key, long value){
        flotsam.add(escape(key.getToken()));
        flotsam.add(Long.toString(value));
        return this;
    }
    
    /**
     * A null Boolean does not reach value(boolean), because unboxing it throws a
     * NullPointerException.
     */
    public JSONWriter keyValue(String key, Boolean value) {
        key(key);
        value(value);
        return this;
    }

    public JSONWriter keyValue(JSONVocabulary key, Boolean value) {
        key(key.getToken());
        value(value);
        return this;
    }
    //
    // Value entries
    //
    /**
     * Outputs a literal as a value for an object type structure or for an array type structure.
     * @param value literal to be output.
     * @return self instance of this writer
     */
    public JSONWriter value(String value) {
        flotsam.add(escape(value));
        return this;
    }

    /**
     * Outputs a literal as a value for an object type structure or for an array type structure.
     * @param value literal to be output.
     * @return self instance of this writer
     */
    public JSONWriter value(int value){
        flotsam.add(Integer.toString(value));
        return this;
    }
    
    /**
     * Outputs a literal as a value for an object type structure or for an array type structure.
     * @param value literal to be output.
     * @return self instance of this writer
     */
    public JSONWriter value(double value)  {
        flotsam.add(Double.toString(value));
        return this;
    }
    
    /**
     * Outputs a literal as a value for an object type structure or for an array type structure.
     * @param value literal to be output.
     * @return self instance of this writer
     */
    public JSONWriter value(long value) {
        flotsam.add(Long.toString(value));
        return this;
    }
    
    /**
     * Outputs a literal as a value for an object type structure or for an array type structure.
     * @param value literal to be output.
     * @return self instance of this writer
     */
    public JSONWriter value(boolean value)  {
        flotsam.add(Boolean.toString(value));
        return this;
    }
    
    /**
     * Outputs a literal as a value for an object type structure or for an array type structure.
     * @param value literal to be output.
     * @return self instance of this writer
     */
    public JSONWriter value(Enum<?> value)  {
        return value(value.name());
    }
    
    /**
     * Outputs a literal as a value for an object type structure or for an array type structure.
     * @param value literal to be output.
     * @return self instance of this writer
     */
    public JSONWriter value(Guid value)  {
        return value(value.toString());
    }
    
    /**
     * Writes straight to the underlying writer, bypassing the entry list, so raw text appears
     * before any entries still waiting for flush.
     */
    public JSONWriter writeRaw(String json) {
        try {
            writer.write(json);
            return this;
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }
    
    /**
     * Outputs a literal value as a value for an object type structure or for an array type structure.
     * @param value literal to be output.
     * @return self instance of this writer
     */
    public JSONWriter value(JSONVocabulary value) {
        return value(value.getToken());
    }

    /**
     * Outputs the collected JSON elements. In STREAM mode only entries collected since the
     * previous flush are written. In MODEL mode flush may only be called once. In RAW mode
     * the underlying writer is only flushed.
     * @throws JSONException if something unexpected happens.
     */
    public void flush() {
        // MODEL output is rebuilt from the first entry on each pass, so a second flush would
        // repeat everything already written.
        if (Mode.MODEL.equals(currentMode) && flushed) {
            throw new JSONException(JSONException.Reason.FLUSH_ALREADY_CALLED);
        }
        try {
            if (Mode.RAW.equals(currentMode)) {
                writer.flush();
            } else {
                // Cleared so output goes to the writer or the structure buffer instead of the
                // validation buffer.
                validating = false;
                this.flushed = true;
                // Re-reads the whole entry list from the start; in STREAM mode shouldWrite skips
                // what an earlier flush already wrote.
                final JSONStructure jsonStructure = processStack();
                if (null != jsonStructure) {
                    // In STREAM mode the structure buffer stays empty because text went directly
                    // to the writer; only in MODEL mode does this carry the built output.
                    writer.write(jsonStructure.structureBuffer.toString());
                    writer.flush();
                }
            }
        } catch (Exception e) {
            // JSONException is rethrown as is so its reason is kept; anything else, including
            // IOException, is wrapped.
            if (e instanceof JSONException) {
                throw (JSONException) e;
            } else {
                throw new JSONException(e);
            }
        } finally {
            // Runs even when processing fails, so entries seen before the failure count as flushed
            // and are not streamed again.
            flushedToToken = lastToken;
        }
    }


    /**
     * Only the first top level structure is processed; entries after its closing token are never
     * read on this pass.
     */
    private JSONStructure processStack() {
        lastToken = 0;
        JSONObjectTokenConsumer objectTokenConsumer;
        JSONArrayTokenConsumer arrayTokenConsumer;
        Object nextToken = null;
        // An empty list gives null, so flush writes nothing and does not fail.
        if (flotsam.size()>0){
            nextToken = peekNextToken();
            if (nextToken instanceof ControlToken){
                ControlToken startToken = (ControlToken)getNextToken();
                switch (startToken) {
                case OS:
                    objectTokenConsumer = new JSONObjectTokenConsumer();
                    return objectTokenConsumer.process();
                case AS:
                    arrayTokenConsumer = new JSONArrayTokenConsumer();
                    return arrayTokenConsumer.process();
                default:
                    throw new JSONException(JSONException.Reason.UNEXPECTED_PARSE_ERROR);
                }
            } else {
                // The first entry has to be an object or array start; a bare key or value here is
                // rejected.
                throw new JSONException(JSONException.Reason.UNEXPECTED_OUTPUT_START);
            }
        } else {
            return null;
        }
    }

    /**
     * Dry run of the entry parser that collects output in a separate buffer, so the structure can
     * be checked without touching the writer.
     */
    public void validate() {
        if (Mode.STREAM.equals(currentMode)) {
            throw new JSONException( JSONException.Reason.CANNOT_VALIDATE_IN_STAREM_MODE );
        }
        // Fresh buffer for each call, so earlier validation output does not pile up.
        validatingBuffer = new StringBuffer();
        validating=true;
        try{
            processStack();
        } finally {
            validating=false;            
        }
    }
    
    /**
     * Reads the entries after an object start up to its end marker, pairing each key with the next
     * value.
     */
    private class JSONObjectTokenConsumer {

       public JSONObject process() {
            Object currentItem;
            JSONObjectTokenConsumer objectTokenConsumer;
            JSONArrayTokenConsumer arrayTokenConsumer;
            JSONObject jsonObject =  newJSONObject();
            // Without an end marker the loop below runs out of entries and returns the object
            // unclosed, with no closing brace written.
            currentItem = getNextToken();
            Object lastItem = null;
            while (null != currentItem){
                LogSystem.debug(JSONWriter.class, getIndent(" ")+"{0}", new Object[]{currentItem});
                if (currentItem instanceof ControlToken){
                    switch ((ControlToken)currentItem){
                    case OS:
                        // Rejects an object start directly after another object start with no key
                        // between them, for example "{{".
                        if (peekPreviousToken(2) instanceof ControlToken && ((ControlToken)peekPreviousToken(2)).equals(ControlToken.OS)){
                            throw new JSONException( JSONException.Reason.UNEXPECTED_OBJECT ); 
                        } else {
                            objectTokenConsumer = new JSONObjectTokenConsumer();
                            JSONObject jsonChildObject = objectTokenConsumer.process();

                            switch (currentMode){
                            case MODEL:
                                // In MODEL mode a nested object is attached only when a key is
                                // waiting; a keyless nested object is dropped. In STREAM mode it
                                // has already been written in place.
                                if (null!=jsonChildObject && null!=lastItem){
                                    ((JSONModelledObject)jsonObject).put(lastItem.toString(),jsonChildObject);
                                    lastItem = null;
                                }
                                break;
                            case STREAM:
                            case RAW:
                            }
                            
                            if (null!=lastItem){
                                lastItem = null;
                            }
                        }
                        break;
                    case AS:
                        arrayTokenConsumer = new JSONArrayTokenConsumer();
                        JSONArray jsonChildArray = arrayTokenConsumer.process();
                        switch (currentMode){
                        case MODEL:
                            if (null!=lastItem){
                                
                                ((JSONModelledObject)jsonObject).put(lastItem.toString(),jsonChildArray);
                                lastItem = null;
                            }
                            break;
                        case STREAM:
                        case RAW:
                        }
                        break;
                    case OE:
                        //attributes must be dealt key, value , key, value
                        if (peekPreviousToken(3) instanceof ControlToken && ((ControlToken)peekPreviousToken(3)).equals(ControlToken.OS) &&
                           !(peekPreviousToken(2) instanceof ControlToken && ((ControlToken)peekPreviousToken(2)).equals(ControlToken.OE))){
                            throw new JSONException( JSONException.Reason.OBJECT_KEY_NOT_CLOSED );
                        } else {
                            jsonObject.close();
                            return jsonObject;
                        }
                    case AE:
                        throw new JSONException( JSONException.Reason.UNEXPECTED_END_OF_ARRAY );
                    default:
                        throw new JSONException( JSONException.Reason.UNEXPECTED_PARSE_ERROR );
                    }
                    
                } else {
                    // A pending key plus this entry make a complete pair.
                    if (null != lastItem){
                        if (Mode.STREAM.equals(currentMode) && lastToken - 2 < flushedToToken) {
                            // The key and its separator were already streamed by an earlier flush.
                            jsonObject.writeText(currentItem.toString());
                            hasPredecessor = true;
                        } else {
                            jsonObject.put(lastItem.toString(), currentItem.toString());
                        }
                        lastItem = null;
                    } else {
                        // In STREAM mode a key followed by a nested structure is written
                        // immediately, because the child writes itself to the stream before the
                        // parent sees it.
                        if (Mode.STREAM.equals(currentMode) && peekNextToken() instanceof ControlToken){
                            ((JSONStreamedObject)jsonObject).key(currentItem);
                        } else if (Mode.STREAM.equals(currentMode) && flotsam.size() == lastToken) {
                            ((JSONStreamedObject)jsonObject).key(currentItem);
                        } else {
                            // MODEL mode, or a key followed by a plain value: hold the key until
                            // the value arrives.
                            lastItem = currentItem;
                        }
                    }
                }
                if (flotsam.size()>0){
                    currentItem = getNextToken();
                } else {
                    currentItem = null;
                }
            }
            return jsonObject; 
        }
    }
    
    /**
     * Reads the entries after an array start up to its end marker; every plain entry is added as
     * an element.
     */
    private class JSONArrayTokenConsumer {

        public JSONArray process() {
            Object currentItem;
            JSONObjectTokenConsumer objectTokenConsumer;
            JSONArrayTokenConsumer arrayTokenConsumer;
            JSONArray jsonArray = newJSONArray();
            currentItem = getNextToken();
            while (null != currentItem){
                LogSystem.debug(JSONWriter.class, getIndent(" ")+"{0}", new Object[]{currentItem});
                if (currentItem instanceof ControlToken){
                    switch ((ControlToken)currentItem){
                    case OS:
                        objectTokenConsumer = new JSONObjectTokenConsumer();
                        JSONObject jsonChildObject = objectTokenConsumer.process();
                        switch (currentMode){
                        case MODEL:
                            // In STREAM mode the child has already been written through its own
                            // append calls, so nothing is added here.
                            jsonArray.add(jsonChildObject);
                            break;
                        case STREAM:
                        case RAW:
                        }
                        break;
                    case AS:
                        arrayTokenConsumer = new JSONArrayTokenConsumer();
                        JSONArray jsonChildArray = arrayTokenConsumer.process();
                        switch (currentMode){
                        case MODEL:
                            jsonArray.add(jsonChildArray);
                            break;
                        case STREAM:
                        case RAW:
                        }
                        break;
                    case OE:
                        throw new JSONException( JSONException.Reason.UNEXPECTED_END_OF_OBJECT );
                    case AE:
                        jsonArray.close();
                        return jsonArray;
                    default:
                        throw new JSONException( JSONException.Reason.UNEXPECTED_PARSE_ERROR );
                    }
                    
                } else {
                    // Entries already hold their JSON text, either quoted by escape or a number or
                    // boolean string, so they are written without further change.
                    jsonArray.add(currentItem.toString());
                }
                if (flotsam.size()>0){
                    currentItem = getNextToken();
                } else {
                    currentItem = null;
                }
            }
            return jsonArray; 
        }
    }

    private Object getNextToken(){
        if (lastToken<flotsam.size()){
            Object got = flotsam.get(lastToken);
            ++lastToken;
            return got;
        } else {
            return null;
        }
    }
    
    private Object peekNextToken(){
        if (lastToken<flotsam.size()){
            Object peeked = flotsam.get(lastToken);
            return peeked;
        } else {
            return null;
        }
    }

    /**
     * Looks back c places from the read position; lastToken has already moved past the current
     * entry, so c=1 is the current entry and c=2 the one before it. Out of range gives null.
     */
    private Object peekPreviousToken(int c){
        int previousPosition = lastToken-c;
        if (previousPosition < flotsam.size() && previousPosition >= 0 ){
            Object peeked = flotsam.get(previousPosition);
            return peeked;
        } else {
            return null;
        }
    }

    private String getIndent(String lineSeparator){
        StringBuffer stringBuffer = new StringBuffer() ;
        for (int i = 0; i<depth; ++i){
            stringBuffer.append(lineSeparator);
            stringBuffer.append(lineSeparator);
        }
        stringBuffer.append(" ");
        return stringBuffer.toString();
    }
    
    JSONObject newJSONObject() {
        final JSONObject jsonObject;
        switch (currentMode){
        case MODEL:
            jsonObject = new JSONModelledObject();
            break;
        case STREAM:
        case RAW:
        default:
            jsonObject = new JSONStreamedObject();
            break;
        }
        return jsonObject;
    }
    
    JSONArray newJSONArray() {
        final JSONArray jsonArray;
        switch (currentMode){
        case MODEL:
            jsonArray = new JSONModelledArray();
            break;
        case STREAM:
        case RAW:
        default:
            jsonArray = new JSONStreamedArray();
            break;
        }
        return jsonArray;
    }

    abstract class JSONStructure {
        StringBuffer structureBuffer = new StringBuffer();

        /**
         * Validation takes priority and goes to its own buffer; otherwise STREAM writes go
         * directly to the writer and other modes collect in the structure's buffer.
         */
        private Appendable getBuffer() {
            if (validating) {
                return validatingBuffer;
            } else {
                switch (currentMode) {
                case STREAM:
                    return writer;
                default:
                    return structureBuffer;
                }
            }
        }
        
        abstract void close();
        
        protected void writeControl(JSONOutputToken token){
            if (shouldWrite()){
                try{
                    getBuffer().append(token.getToken());
                } catch (IOException e) {
                    throw new JSONException(JSONException.Reason.UNEXPECTED_ERROR, e);
                }
            }
        }

        
        /**
         * Copies a finished child's buffered text into this structure, which is how MODEL mode
         * nests output.
         */
        protected void writeText(JSONStructure structure){
            writeText(structure.structureBuffer.toString());
        }
        
        protected void writeText(String text){
            if (shouldWrite()){
                try{
                    getBuffer().append(text);
                } catch (IOException e) {
                    throw new JSONException(JSONException.Reason.UNEXPECTED_ERROR, e);
                }
            }
        }

        /**
         * In STREAM mode text is only written once the read position is past the entries an
         * earlier flush covered, so a repeated pass does not duplicate output.
         */
        public boolean shouldWrite(){
            if (Mode.STREAM.equals(currentMode)){
                return lastToken > flushedToToken;
            } else {
                return true;
            }
        }   
        
    }
    
    private abstract class JSONObject extends JSONStructure {
        abstract void put(String key, String value);

        @Override
        abstract void close();
    }
    
    /**
     * Keeps its own comma flag, since each modelled object builds its text in its own buffer.
     */
    private class JSONModelledObject extends JSONObject {
        private boolean localHasPredecessor = false;

        public JSONModelledObject() {
            super();
           writeControl(JSONOutputToken.OPEN_CURLY);
           localHasPredecessor = false;
        }

        public void put(String key, JSONStructure value) {
            if (localHasPredecessor){
                writeControl(JSONOutputToken.COMMA);
            }
            this.writeText(key);
            writeControl(JSONOutputToken.SEMI_COLON);
            writeText(value);
            localHasPredecessor = true;
        }

        @Override
        public void put(String key, String value) {
            if (localHasPredecessor){
                writeControl(JSONOutputToken.COMMA);
            }
            this.writeText(key);
            writeControl(JSONOutputToken.SEMI_COLON);
            writeText(value);
            localHasPredecessor = true;
        }

        @Override
        public void close() {
            writeControl(JSONOutputToken.CLOSE_CURLY);
            localHasPredecessor = false;
        }

    }
    
    /**
     * Uses the writer-wide comma flag, because streamed siblings and their children all write in
     * sequence to one writer.
     */
    private class JSONStreamedObject extends JSONObject{

        public JSONStreamedObject() {
            super();
            // A comma is written first when a sibling came just before this object, for example
            // "[{..},{".
            if (hasPredecessor){
                writeControl(JSONOutputToken.COMMA);
                hasPredecessor = false;
            }
            writeControl(JSONOutputToken.OPEN_CURLY);
        }

        @Override
        public void put(String key, String value) {
            if (hasPredecessor){
                writeControl(JSONOutputToken.COMMA);
                hasPredecessor = false;
            }
            this.writeText(key);
            writeControl(JSONOutputToken.SEMI_COLON);
            writeText(value);
            hasPredecessor = true;
        }
        
        public void key(Object item) {
            if (hasPredecessor){
                writeControl(JSONOutputToken.COMMA);
                hasPredecessor = false;
            }
            writeText((String)item);
            writeControl(JSONOutputToken.SEMI_COLON);
            // After "key:" no comma may follow, because the value or nested structure comes next.
            hasPredecessor = false;
        }

        @Override
        public void close() {
            writeControl(JSONOutputToken.CLOSE_CURLY);
            // Marks the closed object as a finished sibling so the next element at the same level
            // gets a comma.
            hasPredecessor = true;            
        }
        
    }

    private abstract class JSONArray extends JSONStructure {
        abstract void add(String value);

        abstract void add(JSONStructure value);

        @Override
        abstract void close();
    }
    
    private class JSONModelledArray extends JSONArray {
        private boolean localHasPredecessor = false;

        public JSONModelledArray() {
            super();
           writeControl(JSONOutputToken.OPEN_SQUARE);
           localHasPredecessor = false;
        }

        @Override
        public void add(JSONStructure value) {
            if (localHasPredecessor){
                writeControl(JSONOutputToken.COMMA);
            }
            writeText(value);
            localHasPredecessor = true;
        }

        @Override
        public void add(String value) {
            if (localHasPredecessor){
                writeControl(JSONOutputToken.COMMA);
            }
            writeText(value);
            localHasPredecessor = true;
        }

        @Override
        public void close() {
            writeControl(JSONOutputToken.CLOSE_SQUARE);
            localHasPredecessor = false;
        }

    }
    
    private class JSONStreamedArray extends JSONArray{

        public JSONStreamedArray() {
            super();
            if (hasPredecessor){
                writeControl(JSONOutputToken.COMMA);
                hasPredecessor = false;
            }
            writeControl(JSONOutputToken.OPEN_SQUARE);
        }

        @Override
        public void add(JSONStructure value) {
            if (hasPredecessor){
                writeControl(JSONOutputToken.COMMA);
                hasPredecessor = false;
            }
            writeText(value);
            hasPredecessor = true;
        }

        @Override
        public void add(String value) {
            if (hasPredecessor){
                writeControl(JSONOutputToken.COMMA);
                hasPredecessor = false;
            }
            writeText(value);
            hasPredecessor = true;
        }

        @Override
        public void close() {
            writeControl(JSONOutputToken.CLOSE_SQUARE);
            hasPredecessor = true;            
        }
        
    }

    /**
     * Null and empty both give the quoted empty string. The result always includes the surrounding
     * quotes.
     */
    public static String escape(final String string) {
        
        if (string == null || string.length() == 0) {
            return "\"\"";
        }
        
        final StringBuffer escapedText = new StringBuffer();
        final CharacterIterator iterator = new StringCharacterIterator(string);
        
        char character = iterator.current();
        char previousCharacter = 0;
        
        escapedText.append('\"');

        while (character != CharacterIterator.DONE) {
            switch (character) {
            case '\"':
            case '\\':
                escapedText.append('\\');
                escapedText.append(character);
                break;
            case '/':
                // "/" is escaped only when it follows "<", which stops "</" from showing up in the
                // output.
                if (previousCharacter == '<') {
                    escapedText.append('\\');
                }
                escapedText.append(character);
                break;
            case '\b':
                escapedText.append("\\b");
                break;
            case '\f':
                escapedText.append("\\f");
                break;
            case '\n':
                escapedText.append("\\n");
                break;
            case '\r':
                escapedText.append("\\r");
                break;
            case '\t':
                escapedText.append("\\t");
                break;
            default:
                if (character < ' ') {
                    final String t = "000" + Integer.toHexString(character);
                    escapedText.append("\\u" + t.substring(t.length() - 4));
                } else {
                    escapedText.append(character);
                }
            }
            previousCharacter = character;
            character = iterator.next();
        }
        escapedText.append('\"');
        
        return escapedText.toString();
    }

}
