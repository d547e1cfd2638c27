/*
 * Builds JSON text listings of a storage's contents for browsing. The methods that open a
 * DataOperator get it from DataTransferFactory with the storage config map and shut it down in a
 * finally block. browse and showFtp return a two-element array holding a subdirectory list and a
 * file list. getHistoryMapper and getObjectByPage return a map with dir_list, prev and next, and
 * getObjectByPage keeps page markers in StorageNodeManager so a caller can step back a page.
 * Exceptions are logged and turned into an empty or partial result instead of being thrown, and
 * deleteDtoDir only queues work with StorageDeleteTaskManager.
 */
package com.i2.dto.sync;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.dao.es.EsBackUpHistoryDao;
import com.i2.dto.model.BucketMessage;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.StorageConfig;
import com.i2.dto.model.StorageNode;
import com.i2.util.I2ExceptionUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BrowseStorage {

	private static final Logger logger = LogManager.getLogger(BrowseStorage.class.getName());
	/**
	 * Cap on how many entries browse merges. Files and subdirectories count together.
	 */
	private static final int MAX_FILE_NUMBER = 1000;
	
	private static final String SYMBOL = "#&#";

	private BrowseStorage() {

	}

	
	
	
	/**
	 * An empty prefix, null prefix or "/" lists buckets. Any other prefix is scanned chunk by
	 * chunk and the chunks are merged into one DtoDir.
	 */
	public static String browse(StorageConfig storConfig, String prefix, boolean onlyShowDir ) {
		
		String ret = "";
		int fileCount = 0;
		
		DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());
		
		try {
		    
			if (prefix == null || prefix.isEmpty() || prefix.equals("/")  ) {
				
					ret = getBucketList( operator );
					
					// The bucket array becomes the subdirectory slot and the file slot is empty,
					// e.g. [[{"name":"a:"}], []].
					ret = "[" + ret + ", []]";
		
		
			} else {
				
			    // Only a 0 return goes on to read the scan. Any other value leaves ret blank,
			    // which later becomes "[[],[]]".
			    if ( 0 == operator.dirScanStart(prefix, false, false) ) {
			        
			        boolean toLoop = true;
			        List<DtoDir> tempList = null;
			        DtoDir tempDir = null;
			        DtoDir theDir = null;
			        while ( toLoop && operator.dirHasMore() ) {
			            tempList = operator.dirGet();
			            // Only chunks holding exactly one DtoDir are merged. Chunks of any other
			            // size are skipped, but the cap is still checked.
			            if ( tempList.size() == 1 ) {
			                tempDir = tempList.get(0);
			                if ( theDir == null ) {
		                        // The first chunk becomes the accumulator, and its files and
		                        // subdirectories both count toward the cap.
		                        theDir = tempDir;
		                        if ( theDir.getFileList() != null ) {fileCount += theDir.getFileList().size();}
		                        if ( theDir.getSubDirList() != null ) {fileCount += theDir.getSubDirList().size();}
		                    } else {
		                        if ( tempDir.getFileList()!= null && !tempDir.getFileList().isEmpty() ) {
		                            if ( theDir.getFileList() == null ) {
		                                theDir.setFileList( tempDir.getFileList() );
		                            } else {
    		                            theDir.getFileList().addAll( tempList.get(0).getFileList() );
		                            }
    		                        fileCount += tempList.get(0).getFileList().size();
		                        }
		                        if ( tempDir.getSubDirList()!= null && !tempDir.getSubDirList().isEmpty() ) {
		                            if ( theDir.getSubDirList() == null ) {
		                                theDir.setSubDirList( tempDir.getSubDirList() );
		                            } else {
    		                            theDir.getSubDirList().addAll( tempList.get(0).getSubDirList() );
		                            }
    		                        fileCount += tempList.get(0).getSubDirList().size();
		                        }
		                    }
			            }
			            // The cap is checked after a whole chunk is merged, so the total can pass
			            // it. For example, 600 entries plus a 450-entry chunk gives 1050, and then
			            // the loop stops.
			            if ( fileCount >= MAX_FILE_NUMBER ) {
			                toLoop = false;
			            }
			        }
			        
			        // Entries the scan did not deliver are shown as one placeholder file name
			        // rather than listed.
			        if ( operator.dirHasMore() ) {
		                DtoFile moreFile = new DtoFile();
		                moreFile.setFilename("[More files or directories than 1000..., can't display]");
		                if ( theDir == null ) {
		                    // No chunk was merged. The exception is caught below and logged, so
		                    // the result is "[[],[]]".
		                    throw new NullPointerException();
		                }
		                if ( theDir.getFileList() == null ) {
		                    theDir.setFileList( new TreeSet<DtoFile>() );
		                }
		                theDir.getFileList().add( moreFile );
		            }
			        
			        if ( theDir != null ) {
    			        // The flag is true for a prefix ending in ":/", e.g. "data:/".
    			        boolean flag = prefix.endsWith(":/");
    					
                        if ( onlyShowDir ) {
                            ret = "[" + theDir.getSubDirJsonString(flag) + ", []" + " ]";
                        } else {
                            ret = "[" + theDir.getSubDirJsonString(flag) + ", " + theDir.getFileJsonString() + "]";
                        }
			        }
			    }
			}
		} catch(Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg( e, BrowseStorage.class.getName()));

		} finally {
		    
			operator.shutdown();

		}
		
		// A failure or an empty scan both give an empty pair of lists.
		if ( StringUtils.isBlank( ret ) ) {
			ret = "[[],[]]";
		}
		
		return ret;
	}
	
	
	/**
	 * Lists one directory in a single listDirectory call, with no cap. prefix must be non-null,
	 * because it is dereferenced before the try. On failure this returns "" rather than "[[],[]]".
	 */
	public static String showFtp(StorageConfig storConfig, String prefix, boolean onlyShowDir) {
		
		//如果不是绝对路径，则加上斜杠
		if ( !prefix.startsWith("/") ) {
			prefix = "/" + prefix;
		}
		
		String ret = "";
		DataOperator operator = null;
		
		try {
			
			operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());
			
			DtoDir dtodir = operator.listDirectory( prefix, onlyShowDir );
			
			if ( onlyShowDir ) {
				ret = "[" + dtodir.getSubDirJsonString() + ", []" + " ]";
			} else {
				ret = "[" + dtodir.getSubDirJsonString() + ", " + dtodir.getFileJsonString() + "]";
			}
			
		}  catch(Exception ex) {
			logger.error(I2ExceptionUtils.filterExceptionMsg( ex, BrowseStorage.class.getName()));
		} finally {
			if ( operator != null ) {
				operator.shutdown();
			}
		}
		
		return ret ;
	}
	

	/**
	 * The deletion runs later under taskId through the manager's queue. The return value is always
	 * 0 and says nothing about the outcome.
	 */
	public static int deleteDtoDir( StorageConfig storConfig, String taskId, DtoDir dtoDir ) {
	
		List<DtoDir> list = new LinkedList<DtoDir>();
		list.add(dtoDir);

		StorageDeleteTaskManager.getInstance().addTask( storConfig, taskId, list );
	
		return 0;
	}



	/**
	 * Renders bucket names as objects with a ":" appended. For example, buckets a and b give
	 * [{"name":"a:"},{"name":"b:"}].
	 */
	private static  String getBucketList( DataOperator operator) {


		String ret = "";
		Set<String> bucketList = operator.listBuckets();
		
		logger.info(bucketList);
		
		if ( bucketList.isEmpty() ) {
			
			 ret = "[]";
			 
		} else {

			StringBuilder builder = new StringBuilder();
			
			builder.append( "[" );
			
			for (String buckName : bucketList ) {
				
				builder.append( "{" ) ;
				
				builder.append( "\"" ).append( "name" ).append( "\":\"" ).append( buckName ).append( ":\"" );
				
				builder.append( "}," ) ;
				
			}
			
			// Drops the trailing comma left by the last entry. This is only reached when there is
			// at least one bucket.
			builder.delete(builder.length()-1, builder.length());
			
			
			builder.append( "]" );
			
			ret = builder.toString();
		}
		
		return ret;
	}
	
	
	/**
	 * For a non-root prefix, the DAO is initialised with mapperPath and the prefix is resolved to
	 * a path id. The entries for timepoint are then read and their names are made relative to the
	 * prefix. For a root prefix, all mappers for the timepoint are read.
	 */
	public static String getHistoryMapper(String prefix,String timepoint,Map<String,String> historyMap,String mapperPath){
		
		String result = null;
		
		Map<String,Object> map = new HashMap<>();
		
		EsBackUpHistoryDao historyDao = null;
		
		List<DtoFile> list = null;
		
		try{
			
			if(!StringUtils.isBlank(prefix) && !"/".equals(prefix)){
				
				historyDao = new EsBackUpHistoryDao(historyMap);
				
				historyDao.init(false,mapperPath);
				
				String pathId = historyDao.getPathMappingId(prefix, false);

				list = historyDao.getPathMapperByTimePointAndPath( timepoint ,pathId,true);
				
				// Every returned filename must start with prefix. For example, prefix "/data/"
				// turns "/data/a.txt" into "a.txt".
				list.forEach( dtoFile -> dtoFile.setFilename( dtoFile.getFilename().substring(prefix.length())));
				
			}else{
				
				historyDao = new EsBackUpHistoryDao(historyMap);
				
				historyDao.init(false);

				list = historyDao.getPathMappersByTimePoint(timepoint);
				
			}
	
			// This listing is not paged, so there are no markers.
			map.put("prev", null);
			
			map.put("next", null);
			
			map.put("dir_list", list);
			
		}catch(Exception ex){
			logger.error(I2ExceptionUtils.filterExceptionMsg( ex, BrowseStorage.class.getName()));
		}finally{
			if(null != historyDao){
				historyDao.closeClient();
			}
		}
		
		// If an exception occurred before the puts, the map is still empty here.
		result = JSONObject.toJSONString(map);
		
		return result;
		
		
	}
	
	
	
	public static String getObjectByPage(StorageConfig storConfig,String prefix, String marker){
		Map<String, Object> map = new HashMap<>();
		DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());
		try{
			if (prefix == null || prefix.isEmpty() || prefix.equals("/")) {

				// Storage types starting with "obs" get bucket details from listBucketsMessage.
				// Other storage types get one directory entry per bucket, named with a trailing
				// ":".
				if(storConfig.getStorageType().startsWith("obs")){
					List<BucketMessage> bucketList = operator.listBucketsMessage();
					map.put("dir_list", bucketList);
				}else{
					
					Set<DtoFile> files = new TreeSet<>();
					
					Set<String> bucketList = operator.listBuckets();
					
					for (String bucket : bucketList) {
						DtoFile tFile = new DtoFile();
					    tFile.setFilename(bucket+":");
					    tFile.setDir(true);
					    files.add(tFile);
					}
					
					map.put("dir_list", files);
				}
				
				map.put("prev", null);
				map.put("next", null);
				
				// Returning inside the try still runs the finally block, so the operator is shut
				// down.
				return JSONObject.toJSONString(map);
				
			} else {
				
				// The prefix has the form bucket:path, and the -1 limit keeps a trailing empty
				// path. For example, "b1:dir/x" gives "b1" and "dir/x", and "b1:" gives "b1" and
				// "". A prefix without ":" throws at index 1 and yields "{}".
				String[] bucketAndPath = prefix.split(":", -1);
				
				String bucket = bucketAndPath[0];
				String path = bucketAndPath[1];
				
				StorageNodeManager nodeManager = StorageNodeManager.getInstance();
			    
				// Markers are tracked per storage and prefix. A node is looked up as
				// pathKey-marker.
				String pathKey = storConfig.getStoUuid()+"-"+prefix;	

				String previousMarker = null;
				String nextMarker = null;
				DtoDir dtoDir = null;
				// A known marker fetches that page and takes prev from the node's predecessor. An
				// unknown marker restarts from the first page with marker "" and registers a new
				// head. With no marker, the first page is fetched and a head is added only when
				// none exists.
				if(StringUtils.isNotBlank(marker)){
					
					StorageNode node = nodeManager.getNode(pathKey+"-"+marker);
					
					if(null != node){
						dtoDir=  operator.getFileListByPage(bucket, path, marker);
						// The cleanup may have unlinked the node meanwhile.
						previousMarker = null == node.getPrevious() ? null : node.getPrevious().getMarker();
						nextMarker = operator.getNextMarker();
						nodeManager.addNode(pathKey, marker, nextMarker);
					}else{
						marker = "";
						dtoDir = operator.getFileListByPage(bucket,path,marker);
						nextMarker = operator.getNextMarker();
						nodeManager.addHeadNode(pathKey, marker, nextMarker);
					}
				}else{
					dtoDir = operator.getFileListByPage(bucket, path, marker);
					nextMarker = operator.getNextMarker();
					StorageNode headNode = nodeManager.getHeadNode(pathKey);
					
					if(null == headNode){
						nodeManager.addHeadNode(pathKey, "", nextMarker);
					}
				}
				
				// prev stays null on first and restarted pages.
				map.put("dir_list", dtoDir.getFileList());
				map.put("prev", previousMarker);
				map.put("next", nextMarker);

			}
				
		}catch(Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg( e, BrowseStorage.class.getName()));
		} finally{
			operator.shutdown();
		}
		
		return JSONObject.toJSONString(map);
	}
	
}
