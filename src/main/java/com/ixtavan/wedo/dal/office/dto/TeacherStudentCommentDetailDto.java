/*
 * Holds four nullable Integer scores and works out an average of them anew on each call, while
 * Lombok @Data supplies the field accessors.
 */
package com.ixtavan.wedo.dal.office.dto;

import lombok.Data;

@Data
public class TeacherStudentCommentDetailDto {
    private Integer assignmentScore;
    private Integer spiritualScore;
    private Integer classroomScore;
    private Integer knowledgeScore;

    // Missing scores count as zero; the sum is always divided by four.
    public int getAverageScore() {
        int totalScore = 0;
        if (assignmentScore != null) {
            totalScore += assignmentScore;
        }
        if (spiritualScore != null) {
            totalScore += spiritualScore;
        }
        if (classroomScore != null) {
            totalScore += classroomScore;
        }
        if (knowledgeScore != null) {
            totalScore += knowledgeScore;
        }
        // Integer division truncates, so scores 3, 4, null and 4 give 11 / 4 = 2.
        return totalScore / 4;
    }
}
