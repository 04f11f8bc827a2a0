/*
 * Supplies one view per survey element to the landscape pager, building each page on demand from
 * the element's type and keeping live pages in a map keyed by position. setSurvey must be called
 * before pages are requested, because instantiateItem reads both the survey and the element list.
 * Each view is resumed when it is added and destroyed when the pager drops it, and the first page
 * also receives onViewActive once, on the initial load.
 */
package com.velnodex.qts.androidapp.landscape.helper;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.landscape.controller.GenericController;
import com.velnodex.qts.androidapp.landscape.views.EndScreenQuestionView;
import com.velnodex.qts.androidapp.landscape.views.UnsupportedQuestionView;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;
import com.velnodex.qts.androidapp.utils.ResourcesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyLandscapeViewAdapter extends PagerAdapter
{
	private final String TAG = "[LAND PAGE ADAPTOR]";
	/**
	 * Holds only the pages currently attached to the pager; entries are added in instantiateItem
	 * and removed in destroyItem.
	 */
	private Map<Integer, BaseView> viewMap;
	private List<SurveyElement> elements;
	private boolean firstLoad;
	private Survey survey;


	public SurveyLandscapeViewAdapter() {
		viewMap = new HashMap<>();
		firstLoad = true;
	}

	public void setSurvey(Survey survey, List<SurveyElement> elements) {
		this.survey = survey;
		// A null survey is stored, but the previous element list and page count stay unchanged and
		// no refresh is signalled.
		if (survey == null) {
			return;
		}
		setElementsList(elements);
	}

	private void setElementsList(List<SurveyElement> elements) {
		this.elements = elements;
		notifyDataSetChanged();
	}

	public void reset() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (elements == null) {
			return 0;
		}
		return elements.size();
	}

	@Nullable
	public BaseView getView(int position) {
		// Null for any position not currently instantiated, such as a page the pager has already
		// destroyed.
		return (viewMap.containsKey(position)) ? viewMap.get(position) : null;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are matched by element ID, so both arguments must be BaseView instances.
		return ((BaseView)view).getElementID() == ((BaseView)object).getElementID();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.e("###########", "Main Viewpager Adapter destroy page " + position);
		BaseView baseView = getView(position);
		if (baseView != null) {
			baseView.onDestroy();
		}
		container.removeView(baseView);

		viewMap.remove(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.e(TAG, "Request page: " + position);
		if (position > elements.size() || position < 0) {
			return super.instantiateItem(container, position);
		}
		// The locale is switched before the view is built so that its resource strings come out in
		// the survey's language.
		ResourcesUtil.setResourcesLocaleForSurveyLanguage(container.getContext(), survey.getSurveyLanguage());
		BaseView readyView = getSurveyView(container.getContext(), elements.get(position));
		// A null element yields no view, so an unsupported-question page stands in for it.
		if (readyView == null) {
			readyView = new UnsupportedQuestionView(container.getContext());
		}
		readyView.onResume();
		container.addView(readyView);
		viewMap.put(position, readyView);
		// the first page is activated only once, on the initial load
		if (position == 0 && firstLoad) {
			firstLoad = false;
			readyView.onViewActive();
		}
		return readyView;
	}

	@Nullable
	private BaseView getSurveyView(Context context, SurveyElement element) {
		if (element == null) {
			return null;
		}
		BaseView baseView = null;

		switch (element.getType()) {
			case ElementConstants.ELEMENTTYPE_QUESTION:
				baseView = SurveyUtility.getSubSurveyQuestionType(context, survey, element);
				break;
			case ElementConstants.ELEMENTTYPE_DISPLAY:
				baseView = SurveyUtility.getSubSurveyDisplayType(context, survey, element);
				break;
			// This type has no element of its own, so the end screen is rendered from the survey
			// alone.
			case 1000:
				EndScreenQuestionView endScreenView = new EndScreenQuestionView(context);
				endScreenView.renderElement(survey, null, EndScreenQuestionView.END_SCREEN);
				baseView = endScreenView;
				break;
			default:
				BaseView<GenericController> unsupportedView = new UnsupportedQuestionView(context);
				unsupportedView.renderElement(survey, element);
				baseView = unsupportedView;
				break;
		}
		return baseView;
	}

}
