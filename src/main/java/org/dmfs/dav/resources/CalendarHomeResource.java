/*
 * A displayable resource whose URL and display name are both null, and which writes nothing when
 * parcelled.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;

public class CalendarHomeResource extends AbstractResource implements Displayable
{

	@Override
	public String getUrl()
	{
		return null;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
	}


	@Override
	public String getDisplayName()
	{
		return null;
	}

}
