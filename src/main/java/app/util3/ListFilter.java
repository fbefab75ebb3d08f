/*
 * Builds a new list that holds only the members whose status is not 100. The input list is not
 * modified and must not be null.
 */
package app.util3;

import java.util.ArrayList;
import java.util.List;

import app.model2.BoardUser;

/**
 * 集合过滤器.
 */
public class ListFilter {

    /**
     * 过滤掉list中状态为100的用户.
     *
     * @param members 等待过滤的list.
     * @return 不包含状态为100的用户的list.
     */
    public static List<BoardUser> excludeDeleted(List<BoardUser> members) {
        List<BoardUser> newList = new ArrayList<>();
        for (BoardUser member : members) {
            if (member.getStatus() != 100) {
                newList.add(member);
            }
        }
        return newList;
    }
}
