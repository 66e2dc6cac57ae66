/*
 * A TilesCache under gis_data, or gis_data_<mapName> per map, whose files may sit in nested
 * subdirectories.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.common.util.storage.TilesCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GISDataCache extends TilesCache {
	
	public GISDataCache(){
		super("gis_data");
	}
	
	public GISDataCache(String mapName){
		super("gis_data_" + mapName);
	}
	
	/**
	 * A depth-first walk that returns only plain files, never directories, from every level below
	 * baseDir.
	 */
	protected ArrayList<File> listFilesRecursively(File baseDir) {
		ArrayList<File> files = new ArrayList<File>();
		File[] list = baseDir.listFiles();
		for(File f : list){
			if (f.isDirectory()){
				files.addAll(listFilesRecursively(f));
			} else {
				files.add(f);
			}
		}
		return files;
	}
	
	@Override
	public File[] listFiles(){
		ArrayList<File> files = listFilesRecursively(this.directory);
		File[] fileArray = new File[files.size()];
		files.toArray(fileArray);
		return fileArray;
	}
			
	/**
	 * Creates the parent directories named by the part of filename before its last slash. The
	 * filename must contain a slash, or substring throws on index -1.
	 */
	@Override
	public void writeFile(String filename, byte[] data) throws IOException{
		// create directory structure
		String path = filename.substring(0, filename.lastIndexOf("/") );
		File dir = new File(this.directory, path);
		dir.mkdirs();
		super.writeFile(filename, data, true);
	}
}
