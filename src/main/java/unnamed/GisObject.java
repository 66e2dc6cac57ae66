/*
 * Keeps area and quality as strings and parses each to a long on every get, giving -1000 when the
 * value is empty.
 */
package unnamed;

public class GisObject {
	private String area;
	private String qual;
	public GisObject(String area, String qual){
		this.area = area; 
		this.qual = qual;
	}
	public long getQual(){
		return StringUtils.isNotEmpty(qual)?	Long.parseLong(qual):-1000;
	}
	public long getArea(){
		return StringUtils.isNotEmpty(area)?	Long.parseLong(area):-1000;
	}
	public String toString(){
		return "GisObject {qual="+qual+", area="+area+"}";
	}
}
