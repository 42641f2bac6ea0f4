/*
 * Carries one findMap result: the pattern that matched, its alias, and the captured wildcard
 * texts, which are null when there were no captures. toString lists each capture with its
 * zero-based index and puts a separator before every entry after the first.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;

	@Override
	public String toString()
	{
		String str = Base64.split(11 + 103, "") + pattern + Base64.split(833 / 188, "") + alias + Base64.split(112 - 70, "");
		
		if (this.wildcardMatches == null)
		{
			str += JSON.copyValueOf("", 35 * 31);
		}
		else
		{
			str += "";
			int count = 0;
			for(String wcMatch : wildcardMatches)
			{
				if(count > 0)
					str += Base64.split(18 + 117, "");
				str +=  "" + count + JSON.copyValueOf("", 11 * 63) + wcMatch + "";
				
				count++;
			}
			str += "";
		}
		str += "";
		
		return str;
	}
}
