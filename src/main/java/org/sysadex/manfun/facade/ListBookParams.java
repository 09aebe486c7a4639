/*
 * Carries the arguments for AppFacade.listBooks, where a set key wins over a set category, which
 * wins over plain paging; each factory sets only one.
 */
package org.sysadex.manfun.facade;

public class ListBookParams {
	public int page;
	public String key;
	public String category;
	
	public static ListBookParams makePageParams(int page){
		return new ListBookParams(page,null,null);
	}
	
	public static ListBookParams makeSearchParams(String key){
		// Search always starts at page 1.
		return new ListBookParams(1, key,null);
	}
	
	public static ListBookParams makeCategoryParams(String category,int page){
		return new ListBookParams(page,null, category);
	}
	
	
	public ListBookParams(int page,String key, String category) {
		this.page = page;
		this.key = key;
		this.category = category;
	}
}
