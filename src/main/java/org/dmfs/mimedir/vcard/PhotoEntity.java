package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.util.DecodeException;

/**
 * Encapsulates a vcard photo entity.
 * 
 */
public class PhotoEntity extends VCardEntity
{

	/**
	 * Wrap a vcard photo entity.
	 * 
	 * @param line
	 *            The content line to wrap.
	 * @param typemapper
	 *            The {@link TypeFilter} of this field.
	 */
	public PhotoEntity(org.dmfs.mimedir.ContentLine line, TypeFilter typemapper)
	{
		super(line, typemapper);
		try
		{
			// Decoding comes first so that the TYPE guess below can inspect the real image bytes
			// rather than their encoded text.
			this.line.decodeValue();
			// An existing TYPE is kept as given; only a missing one is filled in by sniffing the
			// bytes.
			if (!this.line.hasParameter("TYPE"))
			{
				// guess photo type and set it in TYPE parameter
				this.line.setParameter("TYPE", getPhotoType());
			}
		}
		catch (EncodingException e)
		{
			// Decode and parameter failures are only printed; the entity is still built with
			// whatever value the line holds.
			e.printStackTrace();
		}
		catch (DecodeException e)
		{
			e.printStackTrace();
		}
		catch (ParameterException e)
		{
			e.printStackTrace();
		}

		// Runs again after TYPE may have been added, so bare values such as JPEG or URI are moved
		// under TYPE or VALUE by map().
		this.line.remapParameters(this);
	}


	/**
	 * Create a new vcard photo entity.
	 * 
	 * @param group
	 *            The group this field belongs to.
	 * @param field
	 *            The name of the field.
	 * @param typeMapper
	 *            The {@link TypeFilter} of this field.
	 * @param pPhoto
	 *            The raw photo bytes.
	 */
	public PhotoEntity(String group, String field, TypeFilter typeMapper, byte[] pPhoto)
	{
		super(new org.dmfs.mimedir.ContentLine(group, field), typeMapper);
		setPhoto(pPhoto);
	}


	public PhotoEntity(String group, String field, TypeFilter typeMapper, String photoUrl)
	{
		super(new org.dmfs.mimedir.ContentLine(group, field), typeMapper);
		setPhotoUri(photoUrl);
	}


	/**
	 * Get the raw photo bytes.
	 * 
	 * @return The photo bytes or <code>null</code> if the photo is not stored inline.
	 * @throws EncodingException
	 * @throws DecodeException
	 */
	public byte[] getPhotoBytes() throws EncodingException, DecodeException
	{
		if (hasInlineValue())
		{
			return line.getDecodedBytes();
		}
		return null;
	}


	/**
	 * Stores the bytes inline and tags them VALUE=BINARY; TYPE is replaced by the sniffed format,
	 * or by an empty string when neither JPEG nor PNG is recognised.
	 */
	public void setPhoto(byte[] photo)
	{
		line.setBytesValue(photo);
		try
		{
			line.replaceParameter("TYPE", detectImageType(photo));
			line.replaceParameter("VALUE", "BINARY");
		}
		catch (ParameterException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * The URI form drops TYPE because the format can no longer be sniffed from inline bytes.
	 */
	public void setPhotoUri(String uri)
	{
		line.setValue(uri);
		try
		{
			line.removeParameter("TYPE");
			line.replaceParameter("VALUE", "URI");
		}
		catch (ParameterException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Overrides the base mapping, so for photos the type filter is ignored and only these four
	 * bare values are assigned a parameter name.
	 */
	@Override
	public String map(String value)
	{
		if ("JPEG".equalsIgnoreCase(value) || "PNG".equalsIgnoreCase(value))
		{
			return "TYPE";
		}
		if ("BINARY".equalsIgnoreCase(value) || "URI".equalsIgnoreCase(value))
		{
			return "VALUE";
		}
		return null;
	}


	/**
	 * Without a VALUE parameter the photo always counts as inline. With one, it is inline unless
	 * VALUE is URI, the value is null, or the value starts with an http or https scheme.
	 */
	public boolean hasInlineValue()
	{
		String valueParam = line.getParameter("VALUE");
		if (!TextUtils.isEmpty(valueParam))
		{
			String value = line.getValue();
			return !"URI".equalsIgnoreCase(valueParam) && value != null && !value.startsWith("http://") && !value.startsWith("https://");
		}
		return true;
	}


	/**
	 * An explicit TYPE parameter wins; otherwise the bytes are sniffed, which returns an empty
	 * string when the photo is not inline.
	 */
	public String getPhotoType() throws EncodingException, DecodeException
	{
		String param = line.getParameter("TYPE");
		if (!TextUtils.isEmpty(param))
		{
			return param;
		}
		return detectImageType(getPhotoBytes());
	}


	private static String detectImageType(byte[] photo)
	{
		if (photo == null)
		{
			return "";
		}
		// The signatures are compared with & 0xff because Java bytes are signed; for example 0xff
		// read as a byte is -1.
		if (photo.length >= 2 && (photo[0] & 0xff) == (0xff) && (photo[1] & 0xff) == (0xd8))
		{
			return "JPEG";
		}
		else if (photo.length >= 8 && (photo[0] & 0xff) == (0x89) && photo[1] == (0x50) && photo[2] == (0x4e) && photo[3] == (0x47) && photo[4] == (0x0d)
			&& photo[5] == (0x0a) && photo[6] == (0x1a) && photo[7] == (0x0a))
		{
			return "PNG";
		}
		return "";
	}

}
