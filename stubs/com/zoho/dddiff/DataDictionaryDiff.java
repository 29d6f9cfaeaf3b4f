// Stands in for the patch tool's data-dictionary difference (handed in by the patch pre-install); it is only stored here.
package com.zoho.dddiff;

public class DataDictionaryDiff
{
}
