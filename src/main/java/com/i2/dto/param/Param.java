/*
 * Holds one-based paging input and turns it into a zero-based row offset: getPageStart and
 * setPageRows both raise page to at least 1 and rows to at least 10, then set pageStart = (page -
 * 1) * rows.
 */
package com.i2.dto.param;

public class Param {
    private Integer page = 1;
    private Integer rows = 10;
    private int pageStart;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }


    /**
     * Also writes the clamped values back into page and rows. For example, page 3 and rows 20 give
     * 40, and page 0 with rows 5 becomes page 1, rows 10, giving 0.
     */
    public int getPageStart() {
    	if (null == page || page <= 0) {
    		page = 1;
    	}

    	if (null == rows || rows <= 10) {
    		rows = 10;
    	}

        setPageStart((page - 1)*rows);
        return pageStart;
    }


	public void setPageStart(int pageStart) {
		this.pageStart = pageStart;
	}

    public void setPageRows() {
        if (null == page || page <= 0) {
            page = 1;
        }

        if (null == rows || rows <= 10) {
            rows = 10;
        }

        setPageStart((page - 1)*rows);
    }
}
