/*
 * Pairs one value with a DataType tag, which can be read back or turned into a JSON value. Typed
 * constructors set the tag directly, the String constructor infers it by trial parsing, and the
 * Object constructor picks it from the runtime class. toJsonValue casts by tag, so tag and stored
 * class must agree.
 */
package inc.morsecode;

import com.nimsoft.nimbus.PDS;

import java.util.Map;

import util.json.JsonPrimitive;
import util.json.JsonValue;

public class NDSValue {
	
	/**
	 * Holds an Integer, Long, Double, Float, Boolean, String, String[] or PDS[] matching type;
	 * null for a null string or until setValue is called.
	 */
	private Object value;
	private DataType type;

	public NDSValue(double value){
		this.value = Double.valueOf(value);
		this.type = DataType.FLOAT;
	}

	public NDSValue(int value){
		this.value = Integer.valueOf(value);
		this.type = DataType.INT;
	}
	
	public NDSValue(long value){
		this.value = Long.valueOf(value);
		this.type = DataType.LONG;
	}
	
	public NDSValue(boolean value){
		this.value = Boolean.valueOf(value) ;	
		this.type = DataType.BOOL;
	}
	

	/**
	 * Leaves value null for a subclass to fill in through setValue, which never changes type.
	 */
	protected NDSValue(DataType type){
		this.type = type;
	}

	
	//reverse engineer the java object type
	public NDSValue(String value){
		this.value = value;
		this.type = DataType.STR;
		
		//no value: keep it as a null string
		if(value == null){
			return;
		}
		
		// Parses run from narrowest to widest: "42" becomes INT 42, "3000000000" overflows int and
		// becomes LONG, "1.5" becomes FLOAT, "On" becomes BOOL true, and text such as "no" stays
		// STR with its original value.
		try{
			this.value = Integer.parseInt(value);
			this.type = DataType.INT;
		} catch (NumberFormatException intError){
			try{
				this.value = Long.parseLong(value);
				this.type = DataType.LONG;
			} catch (NumberFormatException longError){
				try{
					this.value = Double.parseDouble(value);
					this.type = DataType.FLOAT;
					
				} catch(NumberFormatException doubleError){
					try{
						if("yes".equalsIgnoreCase(value)){
							this.value = true;
							this.type = DataType.BOOL;
						} else if("true".equalsIgnoreCase(value)){
							this.value = true;
							this.type = DataType.BOOL;
						} else if("on".equalsIgnoreCase(value)){
							this.value = true;
							this.type = DataType.BOOL;
						}
					} catch (NumberFormatException boolError){
						
					}
				}
			}
		}
	}
	

	public NDSValue(Object value) {
		this.value = value;
		// Maps and any class not listed below are refused; a Float is tagged FLOAT like a Double.
		if (value instanceof Map) {
			throw new RuntimeException("Unsupported Type: "+ value.getClass());
		} else if (value instanceof String){
			this.type = DataType.STR;
		} else if (value instanceof Boolean){
			this.type = DataType.BOOL;
		} else if (value instanceof Integer){
			this.type = DataType.INT;
		} else if (value instanceof Long){
			this.type = DataType.LONG;
		} else if (value instanceof Double){
			this.type = DataType.FLOAT;
		} else if (value instanceof Float){
			this.type = DataType.FLOAT;
		} else if (value instanceof String[]){
			this.type = DataType.STR_ARRAY;
		} else if (value instanceof PDS[]){
			this.type = DataType.PDS_ARRAY;
		}
		else{
			throw new RuntimeException("Unsupported Type: "+ value.getClass());
		}
	}

	public String toString(){
		if(value == null){
			return "null";
		}
		return value.toString();
	}
	
	public Object getValue(){
		return value;
	}
	
	public DataType getType(){
		return type;
	}
	
	public JsonValue toJsonValue(){
		
		if(this.type == DataType.BOOL){
			return new JsonPrimitive((Boolean)getValue());
			
		} else if(this.type == DataType.STR){
			return new JsonPrimitive((String)getValue());
					
		} else if(this.type == DataType.INT){
			return new JsonPrimitive((Integer)getValue());
		
		} else if(this.type == DataType.LONG){
			return new JsonPrimitive((Long)getValue());
		
		} else if(this.type == DataType.FLOAT){
			// Cast to Number because a FLOAT value may be a Double or a Float, depending on the
			// constructor used.
			return new JsonPrimitive((Number)getValue());
			
		} else if(this.type == DataType.PDS_ARRAY){
			//TODO: implement stringify for PDS Array
			
		} else if(this.type == DataType.STR_ARRAY){
			//TODO: implement stringify for String Array
			
		}
		
		return null;
	}


	protected void setValue(Object value) {
		this.value = value;
		
	}
}
