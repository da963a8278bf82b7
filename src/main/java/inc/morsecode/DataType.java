/*
 * Lists the value types an NDS can hold, pairing each with an integer constant that getConstant
 * returns and a Java class.
 */
package inc.morsecode;

import com.nimsoft.nimbus.PDS;

/**
 * 
 * Enum listing all supported NDS data types.
 * 
 */
public enum DataType {	
	STR (7, String.class),
	FLOAT (16, Double.class),
	LONG (27, Long.class),
	BOOL (7, Boolean.class),
	INT (1, Integer.class),
	NDS (21, NDS.class),
	STR_ARRAY (8, String[].class),
	PDS_ARRAY (24, PDS[].class);

	
	private int constant;
	
	DataType(int nimConstant, Class<?> javaClass){
		this.constant = nimConstant;
	}
	
	public int getConstant(){
		return constant;
	}	
	

	
	
	
}
