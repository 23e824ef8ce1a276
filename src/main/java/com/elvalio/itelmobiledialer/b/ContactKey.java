package com.elvalio.itelmobiledialer.b;

public final class ContactKey {
	public String name = "";
	public String number = "";
	public String lookupKey = "";
	public String imageHash = "";
	public int presenceState;
	
	@Override
	public final boolean equals( Object obj ) {
		if( obj instanceof ContactKey ) {
			if( number.equals( ((ContactKey)obj).number )
					&& name.equals( ((ContactKey)obj).name )
					&& lookupKey.equals( ((ContactKey)obj).lookupKey )
					&& imageHash.equals( ((ContactKey)obj).imageHash )
					) {
				return true;
			}
		}
		
		return false;
	}
}
