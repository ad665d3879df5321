/*
 * Parsed payload for the podcast home page: a list of stations and a list of categories, each
 * category carrying its own programs. Each list getter returns a new empty list when its field is
 * null, so callers can iterate without null checks. Items added to that empty list are not kept in
 * the object.
 */
package com.lorromex.aijiyuan._activity._podcast;

import com.veldazo.library.utils.player.AudioPlayer;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * 播客首页数据：电台和分类
 */
@ModuleAnnotation("APP")
public class PodcastPageData {
    private List<PodcastBroadcast> broadcast;
    private List<PodcastType> podcastList;

    public List<PodcastBroadcast> getBroadcast() {
        return broadcast == null ? new ArrayList<>() : broadcast;
    }

    public List<PodcastType> getPodcastList() {
        return podcastList == null ? new ArrayList<>() : podcastList;
    }

    @ModuleAnnotation("APP")
    public static class PodcastBroadcast implements AudioPlayer.Playable {
        private String playerTitle;
        private String logoUrl;
        private String playUrl;

        @Override
        public String getPlayerTitle() {
            return playerTitle;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        @Override
        public String getPlayUrl() {
            return playUrl;
        }
    }

    @ModuleAnnotation("APP")
    public static class PodcastType {
        private String typeId;
        private String typeName;
        private List<PodcastProgram> list;

        public String getTypeId() {
            return typeId;
        }

        public String getTypeName() {
            return typeName;
        }

        public List<PodcastProgram> getList() {
            return list == null ? new ArrayList<>() : list;
        }

        @ModuleAnnotation("APP")
        public static class PodcastProgram {
            private String podcastId;
            private String podcastCover;
            private String podcastName;
            private String podcastDesc;

            public String getPodcastId() {
                return podcastId;
            }

            public String getPodcastCover() {
                return podcastCover;
            }

            public String getPodcastName() {
                return podcastName;
            }

            public String getPodcastDesc() {
                return podcastDesc;
            }
        }
    }
}
