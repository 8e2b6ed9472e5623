package com.lanravex.android.emergency.vo;

import com.google.gson.Gson;
import com.lanravex.android.emergency.activity.safearea.SafeAreaMapActivity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 안심 구역 (반경 원 또는 다각형). 서버와 Gson 으로 주고받고 safe_area 테이블에 저장한다.
 */
@Getter
@Setter
public class SafeAreaListItemVo {
    private String areaID;
    private String areaName;
    private String areaAddr;
    private SafeAreaMapActivity.AreaType areaType;
    private boolean areaUse;
    private int areaRadius;
    private double centerLat;
    private double centerLon;
    private List<Coordinate> coordinates;
    private String regDate;

    public boolean getAreaUse() {
        return areaUse;
    }

    public void setAreaRadius(float areaRadius) {
        this.areaRadius = (int) areaRadius;
    }

    public String getAreaTypeToString() {
        return areaType == null ? null : areaType.name();
    }

    /** "SafeAreaListItemVo{...}": 앞의 이름을 떼면 Gson 으로 다시 읽을 수 있다 (Intent extra 로 전달) */
    @Override
    public String toString() {
        return "SafeAreaListItemVo" + new Gson().toJson(this);
    }

    @Getter
    public static class Coordinate {
        private double lat;
        private double lon;

        public Coordinate() {
        }

        public Coordinate(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        /** DB 에 저장한 뒤 Gson(lenient) 으로 다시 읽는 형식 */
        @Override
        public String toString() {
            return "{lat=" + lat + ", lon=" + lon + "}";
        }
    }
}
