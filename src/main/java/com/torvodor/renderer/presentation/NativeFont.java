package com.torvodor.renderer.presentation;

import com.torvodor.preferences.EnumPreferenceTypes;

public class NativeFont
{
	private String itsFontName;
	private int itsFontSize;
	/**
	 * The constructors leave width and height at 0 until their setters are called.
	 */
	private int itsFontWidth;
	private int itsFontHeight;
	private EnumPreferenceTypes.NativeFontStyle itsFontStyle;

	/**
	 * @return Returns the fontWidth.
	 */
	public int getFontWidth()
	{
		return itsFontWidth;
	}

	/**
	 * @param theFontWidth The fontWidth to set.
	 */
	public void setFontWidth(int theFontWidth)
	{
		this.itsFontWidth = theFontWidth;
	}

	/**
	 * @return Returns the fontHeight.
	 */
	public int getFontHeight()
	{
		return itsFontHeight;
	}

	/**
	 * @param theFontHeight The fontHeight to set.
	 */
	public void setFontHeight(int theFontHeight)
	{
		this.itsFontHeight = theFontHeight;
	}

	/**
	 * Constructor
	 *
	 *
	 * @param theFontName
	 * @param theFontSize
	 * @param theFontStyle
	 */
	public NativeFont(String theFontName,int theFontSize,EnumPreferenceTypes.NativeFontStyle theFontStyle)
	{
		setFontName(theFontName);
		setFontSize(theFontSize);
		setFontStyle(theFontStyle);
	}

	/**
	 * Constructor
	 *
	 * @param theFontName
	 * @param theFontSize
	 * @param theFontStyle
	 */
	public NativeFont(String theFontName,int theFontSize,String theFontStyle)
	{
		setFontName(theFontName);
		setFontSize(theFontSize);
		// Enum.valueOf needs the exact constant name. It throws IllegalArgumentException for an
		// unknown name and NullPointerException for null.
		setFontStyle(EnumPreferenceTypes.NativeFontStyle.valueOf(theFontStyle));
	}

	/**
	 * @param fontName The fontName to set.
	 */
	public void setFontName(String fontName)
	{
		itsFontName = fontName;
	}

	/**
	 * @return Returns the fontName.
	 */
	public String getFontName()
	{
		return itsFontName;
	}

	/**
	 * @param fontSize The fontSize to set.
	 */
	public void setFontSize(int fontSize)
	{
		this.itsFontSize = fontSize;
	}

	/**
	 * @return Returns the fontSize.
	 */
	public int getFontSize()
	{
		return itsFontSize;
	}

	/**
	 * @param fontStyle The fontStyle to set.
	 */
	public void setFontStyle(EnumPreferenceTypes.NativeFontStyle fontStyle)
	{
		this.itsFontStyle = fontStyle;
	}

	/**
	 * @return Returns the fontStyle.
	 */
	public EnumPreferenceTypes.NativeFontStyle getFontStyle()
	{
		return itsFontStyle;
	}
	
	/*
	 * Return the value of FontStyle
	 */
	
	public int getFontStyleValue()
	{
		// Throws NullPointerException when no style is set. The value comes from the style's
		// getNativeFontStyle, not from its ordinal.
		return itsFontStyle.getNativeFontStyle();
	}
}
