package mapstub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the map service's location and place search (an outside service the app can't
 * reach here). It knows one fixed "current position" and a small list of places of its own, and
 * answers a keyword search around a point: the places of that kind within the radius, nearest
 * first.
 */
public class Places {

	/** One place found: name, address, position and its distance in metres from the search point. */
	public static class Place {
		public final String kind, name, address;
		public final double lat, lng;
		public final int distance;

		Place(String kind, String name, String address, double lat, double lng, int distance) {
			this.kind = kind;
			this.name = name;
			this.address = address;
			this.lat = lat;
			this.lng = lng;
			this.distance = distance;
		}
	}

	private static final List<Place> ALL = new ArrayList<Place>();

	static {
		add("银行", "中国工商银行(杭州庆春路支行)", "杭州市上城区庆春路150号", 30.2603, 120.1745);
		add("银行", "中国建设银行(杭州解放路支行)", "杭州市上城区解放路178号", 30.2561, 120.1712);
		add("银行", "中国农业银行(杭州城东支行)", "杭州市上城区凤起东路358号", 30.2668, 120.1923);
		add("银行", "中国银行(宁波分行)", "宁波市海曙区药行街139号", 29.8716, 121.5513);
		add("药店", "老百姓大药房(凤起路店)", "杭州市上城区凤起路388号", 30.2641, 120.1688);
		add("药店", "海王星辰药店(建国北路店)", "杭州市上城区建国北路262号", 30.2630, 120.1801);
		add("药店", "九州大药房(钱江新城店)", "杭州市上城区富春路290号", 30.2487, 120.2102);
		add("加油站", "中国石化加油站(艮山西路站)", "杭州市拱墅区艮山西路12号", 30.2822, 120.1794);
		add("加油站", "中国石油加油站(秋涛北路站)", "杭州市上城区秋涛北路77号", 30.2744, 120.1965);
		add("加油站", "中国石化加油站(江南大道站)", "杭州市滨江区江南大道1088号", 30.2110, 120.2135);
		add("餐饮住宿", "外婆家(湖滨店)", "杭州市上城区湖滨路3号", 30.2578, 120.1630);
		add("餐饮住宿", "新白鹿餐厅(庆春路店)", "杭州市上城区庆春路98号", 30.2596, 120.1719);
		add("餐饮住宿", "汉庭酒店(武林广场店)", "杭州市拱墅区体育场路281号", 30.2735, 120.1630);
		add("汽修", "途虎养车工场店(机场路店)", "杭州市上城区机场路199号", 30.2844, 120.2019);
		add("汽修", "杭州货车维修中心(石桥路店)", "杭州市拱墅区石桥路330号", 30.3172, 120.1953);
	}

	private static void add(String kind, String name, String address, double lat, double lng) {
		ALL.add(new Place(kind, name, address, lat, lng, 0));
	}

	/** The device's position as the location service would give it (fixed here: central Hangzhou). */
	public static double[] myLocation() {
		return new double[] { 30.2670, 120.1750 };
	}

	/** The places of that kind within radius metres of the point, nearest first. */
	public static List<Place> nearby(String kind, double lat, double lng, int radius) {
		List<Place> ret = new ArrayList<Place>();
		for (Place p : ALL) {
			int d = distance(lat, lng, p.lat, p.lng);
			if (p.kind.equals(kind) && d <= radius) {
				ret.add(new Place(p.kind, p.name, p.address, p.lat, p.lng, d));
			}
		}
		Collections.sort(ret, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				return a.distance - b.distance;
			}
		});
		return ret;
	}

	/** Great-circle distance in metres. */
	public static int distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return (int) Math.round(2 * r * Math.asin(Math.sqrt(a)));
	}
}
