/*
 * Board category node linked by ParentID, with depth, sort number and file and image flags.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class BoardKindResponse implements Serializable {
	public String BoardType;
	public String Name;
	public String MasterID;
	public String ParentID;
	public Boolean IsFiles;
	public Boolean IsImages;
	public int depth;
	public int SortNumber; 
}
