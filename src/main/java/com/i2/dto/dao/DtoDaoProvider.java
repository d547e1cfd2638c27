package com.i2.dto.dao;

import com.i2.dto.dao.sqlite.SqliteDaoFactory;

/**
 * Exposes one process-wide DaoFactory, the SQLite factory, fixed when the class loads.
 */
public class DtoDaoProvider {
	
	private static final DaoFactory INSTANCE = SqliteDaoFactory.getInstnace();
	
	private DtoDaoProvider() {
		
	}
	
	public static DaoFactory getInstnace() {		
		return INSTANCE;
	}
}
