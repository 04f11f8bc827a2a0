/*
 * Controller for a ranking question. ranking holds answer indices in the order the user picked
 * them, so an entry's position plus one is its rank. Picking an unranked answer appends it;
 * picking a ranked one removes it and renumbers the rest on the view. Stored and returned answers
 * are comma lists of 1-based answer positions in rank order. A mandatory question allows Next only
 * once every answer is ranked.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.GridQuestionView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

import java.util.ArrayList;
import java.util.List;

public class RankingController extends ABaseInputController<GridQuestionView> {

    private List<Integer> ranking = new ArrayList<>();
    private int highest = 0;

    @Override
    public void onItemSelect(int id) {
        // An id that maps to no answer, or to an index out of range, is ignored.
        int index = SurveyUtility.getSurveyAnswerIndexById(id, surveyElementAnswer);
        if(index  == -1 || index >= surveyElementAnswer.size()) return;
        if(!ranking.contains(index)){
            ranking.add(index);
            // A new pick gets the next rank, which is the list size after adding.
            if(view != null && view.get() != null) view.get().rankingItemUpdate(index, ranking.size());
        } else{
            int rank = ranking.indexOf(index);
            // rank is an int, so this removes by position, not by value.
            ranking.remove(rank);
            if(view != null && view.get() != null) {
                view.get().deselectElement(id);
                // Every remaining item is renumbered consecutively: removing index 0 from [2, 0,
                // 1] leaves [2, 1], shown as ranks 1 and 2.
                for(int i = 0; i < ranking.size(); i++){
                    view.get().rankingItemUpdate(ranking.get(i), i+1);
                }
            }
        }

        setNextButtonState(!isRequired());

    }

    @Override
    public void viewInit() {
    }

    private boolean isRequired(){
        // Non-mandatory questions never block Next.
        if(!element.getMandatory()) return false;
        return !isAllRanked();
    }

    private boolean isAllRanked(){
        return ranking.size() == surveyElementAnswer.size();
    }

    @Override
    protected boolean goNextRequest() {
        return highest > 0;
    }

    @Override
    protected void parseResponses(String responses) {
        // Earlier rankings are cleared, so a reload does not add to the old list.
        ranking.clear();
        setNextButtonState(!isRequired());
        if(responses == null || responses.isEmpty()) return;
        // For example, "3,1,2" gives indices [2, 0, 1] with ranks 1, 2 and 3.
        String[] segments = responses.split(",");
        highest = 0;
        for(int i = 0; i < segments.length; i++){
            try {
                // A segment that fails to parse is skipped, but i still advances, so the ranks
                // shown follow segment positions.
                int index = Integer.valueOf(segments[i]) - 1;
                ranking.add(index);
                if (view != null && view.get() != null) view.get().rankingItemUpdate(index, i + 1);
            } catch (Exception e){

            }
        }
        setNextButtonState(!isRequired());
    }


    @Override
    protected String getUserResponses() {
        String response = "";
        for (Integer index: ranking){
            // Indices [2, 0, 1] give "3,1,2"; an empty ranking gives "".
            response += (response.isEmpty() ? String.valueOf(index + 1) : "," + String.valueOf(index+1));
        }
        return response;
    }

    /**
     * Left empty so Next here is set only through isRequired.
     */
    @Override
    protected void updateNextButtonStateWithResponse(String response) {
    }

    @Override
    public boolean onGoBackRequest() {
        return false;
    }
}
