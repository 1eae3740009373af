# -*- coding: utf-8 -*-
"""Offline diagnostic engine, called from EmbeddedServer through Chaquopy. Every function returns
a JSON string. Runs under CPython 3 (Chaquopy) and Jython 2.7.

Knowledge graph (kg_json):
  {"symptoms":   [{"id": "S1", "name": "fever", "synonyms": ["hot body"]}],
   "conditions": [{"name": "Malaria", "symptoms": ["S1", ...], "severity": "moderate",
                   "referral": false, "min_age": 0, "max_age": 120, "sex": "female",
                   "tests": ["Malaria RDT"],
                   "treatments": [{"name": "...", "min_age": 0, "max_age": 5, "sex": "female"}]}]}
  min_age, max_age and sex are optional limits (years; "male" or "female").

Clinical rules (clinical_json of init_engine_from_json):
  {"danger_signs": ["convulsions", ...],
   "vitals": [{"vital": "temperature", "above": 39.5, "sign": "very high fever"},
              {"vital": "spo2", "below": 92, "sign": "low oxygen saturation"}],
   "test_results": {"Malaria RDT": {"positive": ["Start ACT"], "negative": ["..."]}}}

A diagnose call's clinical_json: {"vitals": {"temperature": 40.2}, "danger_signs": ["convulsions"],
"clinical_notes": "..."}.
"""
from __future__ import unicode_literals, division, print_function, absolute_import

import json
import re

_kg = {"symptoms": {}, "conditions": []}
_rules = {"danger_signs": [], "vitals": [], "test_results": {}}


def _dumps(value):
    return json.dumps(value, sort_keys=True)


def init_engine_from_json(kg_json, clinical_json=None):
    global _kg, _rules
    try:
        kg = json.loads(kg_json)
        symptoms = dict((s["id"], s) for s in kg["symptoms"])
        conditions = kg["conditions"]
        for condition in conditions:
            unknown = [sid for sid in condition.get("symptoms", []) if sid not in symptoms]
            if not condition.get("name") or unknown:
                return _dumps({"error": "Invalid condition %s: unknown symptoms %s" % (condition.get("name"), unknown)})
        rules = json.loads(clinical_json) if clinical_json else {}
    except (ValueError, KeyError, TypeError) as e:
        return _dumps({"error": "Invalid knowledge graph: %s" % e})
    _kg = {"symptoms": symptoms, "conditions": conditions}
    _rules = {"danger_signs": rules.get("danger_signs", []), "vitals": rules.get("vitals", []),
              "test_results": rules.get("test_results", {})}
    return _dumps({"nodes": len(symptoms) + len(conditions), "symptoms": len(symptoms),
                   "conditions": len(conditions), "clinical_rules": bool(rules)})


def _sex(value):
    value = (value or "").strip().lower()
    return {"m": "male", "f": "female"}.get(value[:1])


def _number(value):
    try:
        return float(value)
    except (TypeError, ValueError):
        return None


def _fits(item, age, sex):
    """True when age and sex (either may be None) lie within the item's optional limits."""
    if age is not None:
        if item.get("min_age") is not None and age < item["min_age"]:
            return False
        if item.get("max_age") is not None and age > item["max_age"]:
            return False
    return sex is None or not item.get("sex") or _sex(item["sex"]) == sex


def _mentions(text, term):
    return re.search(r"\b" + re.escape(term.lower()) + r"\b", text) is not None


def _find_condition(name):
    for condition in _kg["conditions"]:
        if condition["name"].lower() == (name or "").strip().lower():
            return condition
    return None


def _alerts(text, clinical):
    """Danger signs named in the clinical data or the text, and vitals outside the rules' limits."""
    given = clinical.get("danger_signs") or []
    if isinstance(given, dict):
        given = [name for name, present in given.items() if present]
    given = [g.lower() for g in given]
    text = " ".join([text, clinical.get("clinical_notes") or ""]).lower()
    found = [sign for sign in _rules["danger_signs"] if sign.lower() in given or _mentions(text, sign)]
    vitals = clinical.get("vitals") or {}
    for rule in _rules["vitals"]:
        value = _number(vitals.get(rule["vital"]))
        if value is None:
            continue
        if ("above" in rule and value > rule["above"]) or ("below" in rule and value < rule["below"]):
            found.append(rule.get("sign", rule["vital"]))
    return found


def diagnose(text, age, sex, state, clinical_json, selected_ids_json=None):
    text = (text or "").lower()
    age, sex = _number(age), _sex(sex)
    if selected_ids_json:
        ids = [i for i in json.loads(selected_ids_json) if i in _kg["symptoms"]]
    else:
        ids = [sid for sid, s in _kg["symptoms"].items()
               if any(_mentions(text, term) for term in [s["name"]] + s.get("synonyms", []))]
    ranked = []
    for condition in _kg["conditions"]:
        wanted = condition.get("symptoms", [])
        matched = [sid for sid in wanted if sid in ids]
        if matched and _fits(condition, age, sex):
            ranked.append({"name": condition["name"],
                           "score": round(len(matched) / len(wanted), 3),
                           "matched_count": len(matched),
                           "matched_symptoms": [_kg["symptoms"][sid]["name"] for sid in matched],
                           "severity": condition.get("severity", "mild"),
                           "referral": bool(condition.get("referral"))})
    ranked.sort(key=lambda d: (-d["matched_count"], -d["score"], d["name"]))

    clinical = json.loads(clinical_json) if clinical_json else {}
    danger = _alerts(text, clinical)
    top = ranked[0] if ranked else None
    severity = top["severity"] if top else "mild"
    if danger:
        severity = "severe"
    return _dumps({
        "top_diagnoses": ranked,
        "diagnosis": top["name"] if top else "",
        "severity": severity,
        "matched_symptoms": [{"id": sid, "name": _kg["symptoms"][sid]["name"]} for sid in sorted(ids)],
        "referral_needed": bool(danger) or bool(top and top["referral"]),
        "danger_signs_detected": danger,
    })


def search_conditions(q):
    q = (q or "").strip().lower()
    results = [{"name": c["name"], "severity": c.get("severity", "mild")}
               for c in _kg["conditions"] if q and q in c["name"].lower()]
    return _dumps({"results": sorted(results, key=lambda r: r["name"])})


def get_clinical_support(dx_name, age, sex):
    condition = _find_condition(dx_name)
    if condition is None:
        return _dumps({"error": "Unknown condition: %s" % dx_name})
    age, sex = _number(age), _sex(sex)
    return _dumps({
        "diagnosis": condition["name"],
        "tests": condition.get("tests", []),
        "treatments": [t for t in condition.get("treatments", []) if _fits(t, age, sex)],
        "referral": bool(condition.get("referral")),
    })


def evaluate_test_result(test_name, result):
    outcomes = {}
    for name, by_result in _rules["test_results"].items():
        if name.lower() == (test_name or "").strip().lower():
            outcomes = by_result
    actions = []
    for outcome, outcome_actions in outcomes.items():
        if outcome.lower() == (result or "").strip().lower():
            actions = outcome_actions
    return _dumps({"test_name": test_name, "result": result, "post_test_actions": actions})
