/*
 * One queue message: a fixed 392-byte header plus a variable body. The header holds the kind in
 * byte 0, the receive mode in byte 1, the value type in byte 5 and the gzip flag in byte 6, and
 * bytes 8 to 391 hold three 128-byte name slots (from, to, request). headerEncoding writes the
 * names into these slots, and headerDecoding reads the names and the 4-byte code back. The value
 * type decides how the body is read: as a field map stored as XML
 * (chgFieldToValue/chgValueToField) or as JSON (jsonToBodyArray/jsonFromBodyArray), as a
 * Java-serialized object, or as plain text.
 */
package kr.tordetor.fmq;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kr.tordetor.Ftil;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.JsonUtils;
import kr.tordetor.utils.SznUtils;
import kr.tordetor.utils.ZipUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MQMessage implements Cloneable {

	/**
	 * Eight control bytes plus three 128-byte name slots: 8 + 3 * 128 = 392.
	 */
	static final int HEADER_SIZE = 392;
	
	private String fromName = "";
	
	private String toName = "";
	
	private String reqName = "";

	/**
	 * If true, MQMessage is a MQTimeout Event. 
	 */
	private boolean timeout;

	/**
	 * A new header is all zeros, so its value type is 0, and neither canAccessField nor
	 * canDeserialize is true until a value type is set.
	 */
	private byte[] header = new byte[HEADER_SIZE];
	
	private byte[] body = new byte[0];
	
	private Map<String, String> fields = new HashMap<String, String>(16);

	static final byte MSG_VALUE_TYPE_FIELD = 2;
	
	static final byte MSG_VALUE_TYPE_JAVA_SZ = 3;

	/**
	 * Reserved header byte that marks a gzipped field body.
	 */
	static final int IDX_ZIPPED = 6;
	
	public boolean hasField(String fieldName){
		return getFields().containsKey(fieldName);
	}
	
	public boolean isTimeout() {
		return timeout;
	}

	void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}

	
	/**
	 * Values are stored through toString, so v must not be null.
	 */
	public void addField(String fieldName, Object v){
		getFields().put(fieldName, v.toString());
	}
	
	public Map<String, String> getFields() {
		return fields;
	}

	public String getFieldV(String fieldName){
		return getFields().get(fieldName);
	}
	
	public int getFieldIntV(String fieldName){
		return Ftil.toInt(getFieldV(fieldName));
	}
	
	/**
	 * Builds an FMQ_FIELD root element with one F element per field, holding N (name) and V
	 * (value) as CDATA. The result becomes the UTF-8 body with the field value type. Any exception
	 * is swallowed, and a failure before setValue leaves the body and value type unchanged.
	 */
	void chgFieldToValue(){
		try {
			Document doc = DomUtils.newInstance(false);
			Node root = doc.createElement("FMQ_FIELD");
			doc.appendChild(root);
			
			for(String key: this.getFields().keySet()){
				String v = getFieldV(key);
				
				Node field = doc.createElement("F");
				
				Node name = doc.createElement("N");
				name.appendChild(doc.createCDATASection(key));
				Node value = doc.createElement("V");
				value.appendChild(doc.createCDATASection(v));
				
				field.appendChild(name);
				field.appendChild(value);
				
				root.appendChild(field);
			}
					
			this.setValue(DomUtils.toString(doc));
			chgValueType(MSG_VALUE_TYPE_FIELD);
		} catch (Exception e) {
			//do nothing
		}
	}
	
	/**
	 * The fields become a JSON body, gzipped once it reaches autoCompressMinSize bytes.
	 */
	void jsonToBodyArray(int autoCompressMinSize){
		byte[] bs = Utils.encode(JsonUtils.toJsonString(getFields()), "utf-8");
		// With the default threshold of 32768, a 40000-byte JSON body is gzipped and flagged 1,
		// while a 1000-byte body is sent as is and flagged 0.
		boolean zip = bs.length >= autoCompressMinSize;
		this.body = zip ? ZipUtils.gzip(bs) : bs;
		this.header[IDX_ZIPPED] = (byte) (zip ? 1 : 0);
		chgValueType(MSG_VALUE_TYPE_FIELD);
	}

	/**
	 * The reverse of jsonToBodyArray; any other body is left as it is.
	 */
	void jsonFromBodyArray(){
		// Does nothing unless header byte 5 marks fields. The gzip flag is cleared after
		// unzipping, so a second call does not unzip again. The fields are cleared only after the
		// JSON parses, and nested values are stored as their String.valueOf form.
		if(!canAccessField()) return;
		try {
			if(this.header[IDX_ZIPPED] == 1) {
				this.body = ZipUtils.ungzip(this.body);
				this.header[IDX_ZIPPED] = 0;
			}
			Map<String, Object> mm = JsonUtils.fromJsonString(getValue());
			getFields().clear();
			mm.forEach((k, v) -> getFields().put(k, String.valueOf(v)));
		} catch (Exception e) {
			//do nothing
		}
	}

	/**
	 * The fields are cleared before parsing, so a parse failure leaves them empty. Each child
	 * element's first child is read as the name and its last child as the value, which matches the
	 * N-then-V order that chgFieldToValue writes.
	 */
	void chgValueToField(){
		try {
			getFields().clear();
			Document doc = DomUtils.loadText(this.getValue());
			NodeList nl = doc.getDocumentElement().getChildNodes();
			for(int i=0; i<nl.getLength(); i++){
				Node node = nl.item(i);
				String k = DomUtils.getTextValue(node.getFirstChild());
				String v = DomUtils.getTextValue(node.getLastChild());
				getFields().put(k, v);
			} 
			
		} catch (Exception e) {
			//do nothing
		}
	}

	private int code;

	int getCode(){
		return code;
	}
	
	void setCode(int code){
		this.code = code;
	}
	
	int getLength() {
		// For example, a 100-byte body gives a length of 492.
		return HEADER_SIZE + getBody().length;
	}

	byte[] getBody() {
		return body;
	}
	
	void setBody(byte[] bbs) {
		this.body = bbs;
	}

	
	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		Assert.notNull(fromName, "MQMessage's FromName is null");
		String name = fromName.trim();
		Assert.isTrue(name.length()<65, "FromName Length<65 '%s'", name);
		this.fromName = name;
	}
	
	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		Assert.notNull(toName, "MQMessage's ToName is null");
		String name = toName.trim();
		Assert.isTrue(name.length()<65, "ToName Length<65 '%s'", name);
		this.toName = name;
	}

	public String getReqName() {
		return reqName;
	}

	/**
	 * Unlike the public setters, this one has no null or length check; headerEncoding's 128-byte
	 * limit still applies.
	 */
	void setReqName(String reqName) {
		this.reqName = reqName.trim();
	}

	byte[] getHeader() {
		return header;
	}

	void setHeader(byte[] hbs) {
		this.header = hbs;
	}

	
	public boolean isRequest() {
		return getKind()==MsgKind.REQUEST;
	}
	
	@Override
	public String toString() {
		return Ftil.fff("[%d] %s>%s '%s' [Code:%x]%s",
				this.getLength(),
				getFromName(), getToName(), getReqName(),getCode(),
				isRequest()?" R":""		
		);
	}
	
	/**
	 * Chooses the display form from the value type: the field map, the deserialized object, or the
	 * UTF-8 text of the body.
	 */
	public String getContentString(){
		if(canAccessField()){
			return Ftil.fff("[%s->%s] (%s)",
					getFromName(), getToName(), getFields().toString());	
		}
		else if(canDeserialize()){
			return Ftil.fff("[%s->%s] (%s)",
					getFromName(), getToName(), deserialize().toString());	
		}
		else{
			return Ftil.fff("[%s->%s] (%s)",
					getFromName(), getToName(), getValue());					
		}
	}
	
	/**
	 * Replaces the body and sets the serialized value type; header byte 6 is left as it is.
	 */
	public void serialize(Serializable sz){
		this.body = SznUtils.serialize(sz);
		chgValueType(MSG_VALUE_TYPE_JAVA_SZ);		
	} 
	
	void setRcvMode(MQConfig.RcvMode mode){
		this.header[1] = mode.toByte();
	}

	void chgValueType(byte b){
		this.header[5] = b;
	}
	
	public boolean canAccessField(){
		return MSG_VALUE_TYPE_FIELD==this.header[5];
	}	
	
	public boolean canDeserialize(){
		return MSG_VALUE_TYPE_JAVA_SZ==this.header[5];
	}	
	
	public Object deserialize(){
		return SznUtils.deserialize(this.getBody());
	}	
	
	public void setValue(String s) {
		setValue(s, "utf-8");
	}

	public void setValue(String s, String charsetName) {
		this.body = Utils.encode(s, charsetName);
	}

	public String getValue() {
		return Utils.decode(body, "utf-8");
	}

	public String getValue(String charsetName) {
		return Utils.decode(body, charsetName);
	}
	
	/**
	 * Pads all 384 name bytes with spaces, then copies each name's UTF-8 bytes into its slot. The
	 * setters count characters while this check counts bytes, so a 64-character name of 3-byte
	 * characters (192 bytes) passes setFromName but fails here.
	 */
	void headerEncoding() {
		for (int i = 0; i < 128 * 3; i++)
			header[i + 8] = ' ';		
		
		byte[] frombs = Utils.encode(getFromName(), "utf-8");
		byte[] tobs = Utils.encode(getToName(), "utf-8");
		byte[] reqbs = Utils.encode(getReqName(), "utf-8");
		
		Assert.isTrue(frombs.length<129, "FromName unicode length error %d '%s'", frombs.length, getFromName());		
		Assert.isTrue(tobs.length<129, "ToName unicode length error %d '%s'", tobs.length, getToName());		
		Assert.isTrue(reqbs.length<129, "ReqName unicode length error %d  '%s'", reqbs.length, getReqName());	
		
		System.arraycopy(frombs, 0, header, 8, frombs.length);
		System.arraycopy(tobs, 0, header, 8+128, tobs.length);
		System.arraycopy(reqbs, 0, header, 8+128*2, reqbs.length);
	}

	/**
	 * The space fill is fully overwritten by the 128-byte copies; trailing pad spaces are removed
	 * by the setters' trim.
	 */
	void headerDecoding() {
		byte[] frombs = new byte[128];
		byte[] tobs = new byte[128];
		byte[] reqbs = new byte[128];
		for(int i=0; i<128; i++){
			frombs[i] = ' ';
			tobs[i] = ' ';
			reqbs[i] = ' ';
		}
			
		System.arraycopy(header, 8, frombs, 0, 128);
		System.arraycopy(header, 8+128, tobs, 0, 128);
		System.arraycopy(header, 8+128*2, reqbs, 0, 128);
		
		setFromName(Utils.decode(frombs, "utf-8"));
		setToName(Utils.decode(tobs, "utf-8"));
		setReqName(Utils.decode(reqbs, "utf-8"));
		
		// The code is read from header bytes 0 to 3, which include the kind byte and the
		// receive-mode byte.
		byte[] codes = new byte[4];
		System.arraycopy(header,0,codes,0,4);
		setCode(Utils.convert(codes));
	}
	
	/**
	 * The header and body are copied so the clone can change them independently, but the fields
	 * map is shared with the original.
	 */
	@Override
	public Object clone() {
		try {
			MQMessage clone = (MQMessage) super.clone();
			clone.header = Utils.arraycopy(header);
			clone.body = Utils.arraycopy(body);
			return clone;
		} catch (CloneNotSupportedException e) {
			Assert.fail(e);
			return null;
		}
	}

	MsgKind getKind() {
		return MsgKind.What(getHeader()[0]);
	}

	void chgKind(MsgKind sys) {
		getHeader()[0] = sys.toByte();
	}
	
}
